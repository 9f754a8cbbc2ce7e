/*
 * Drives the launcher's build and rebuild of an app end to end under Robolectric against
 * AppServer, checking the exact sequence of requests, the installer intent, the packed APK and the
 * dialogs that end the chain early. The static helpers set up the two starting points: a local
 * draft written straight into the app's tables around the wizard's result, and a server app that
 * an earlier build already sent, built and published. Each test takes the size of AppServer's
 * request log just before confirming the build, so requestsSince compares only that build's
 * traffic.
 */
package kr.co.belvano.web2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;
import kr.co.belvano.web2app.setting.Setting;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

/** Job 9's key path: build and rebuild from the app popup, and the rules and error paths the chain rests on. */
public class BuildChainTest extends AppTestBase {

    /**
     * loggedInAs stores these credentials, and builtServerApp sends PASSWD as its md5Hex, the form
     * the app posts.
     */
    public static final String USER = "maker@mail.example";
    public static final String PASSWD = "secret";

    /** A new app from the options menu, filled in as the wizard, the menu and the page editors store it. */
    public static long newDraft(Web2App main, String name, String engName) throws Exception {
        // The wizard item first shows an alert; only its positive button makes the launcher start
        // Wizard, whose intent carries the new local app_srno.
        shadowOf(main).clickMenuItem(R.id.wizard);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(Wizard.class.getName(), wizard.getComponent().getClassName());
        long srno = wizard.getLongExtra("app_srno", 0);
        // One blank PNG serves as the icon, every setup image, the page menu icon and the page
        // image, so each upload of the build has a real file behind it.
        String png = image(engName);
        // Entry 1 of market_class is used because the build refuses an empty market class, as the
        // last test's faults show.
        String market = app().getResources().getStringArray(R.array.market_class)[1];
        execSql("Update App Set app_name = ?, app_eng_name = ?, app_icon = ?, market_class = ? Where app_srno = ?",
                name, engName, png, market, srno);
        // These six setup names are the six saveAppSetup uploads expected in the first test.
        execSql("Update App_Setup Set setup_value = ? Where app_srno = ? and setup_name in ('SPLASH', "
                + "'INTRO_BACK_IMAGE', 'INTRO_BACK_IMAGE_ADD1', 'INTRO_BACK_IMAGE_ADD2', 'INTRO_PROFILE_IMAGE', 'MENU_ALL_ICON')", png, srno);
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        // A page menu whose value joins the icon path and the page fields with "!!"; with the
        // three built-in icons it gives the four saveContentsSetupFile uploads.
        db.insertContentsSetting(4, srno, 2, "Menu", png + "!!menu1!!Web2app_page!!1", 4, 0);
        db.close();
        // One page with one paragraph whose Path setup holds the image; the build uploads it as
        // the single saveParaSetupFile.
        execSql("Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values (1, ?, 'Home', '')", srno);
        execSql("Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (1, 1, ?, 2, 1)", srno);
        execSql("Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order)"
                + " values (1, 1, 1, ?, 'Path', '1', ?, 1)", srno, png);
        // The count is read before the wizard's result is delivered, so the wait below sees the
        // list grow once the launcher takes the RESULT_OK.
        int before = listed(main);
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent());
        run("the draft in the list", () -> listed(main) > before);
        return srno;
    }

    /** The user's app as an earlier build left it on the server (sent, built, published); returns its server app_srno. */
    public static String builtServerApp(String name, String engName) throws Exception {
        // No tables are sent, so the server app has nothing for a rebuild to upload.
        String srno = serverApp(USER, PASSWD, name, engName, "");
        String md5 = WebAppUtils.md5Hex(PASSWD);
        // A missing "error" field is the success test; the answer's file_name and apk_date are
        // passed on to sendInfoParse so the server holds the app as published.
        JSONObject built = post("/app/makeBuild_web2app.ax", "user_id", USER, "user_passwd", md5, "app_srno", srno);
        assertTrue(built.toString(), built.isNull("error"));
        post("/app/sendInfoParse.ax", "user_id", USER, "user_passwd", md5, "app_srno", srno,
                "file_name", built.getString("file_name"), "apk_date", built.getString("apk_date"));
        return srno;
    }

    /** The launcher, logged in, with the user's built server app as the only app in its list. */
    public static Web2App mainWithServerApp(String name, String engName) throws Exception {
        // Logging in before startMain lets the launcher's first list load fetch the user's server
        // apps; the wait for exactly one entry shows no local draft is listed.
        loggedInAs(USER, PASSWD, false);
        builtServerApp(name, engName);
        Web2App main = startMain();
        run("the server app", () -> listed(main) == 1);
        return main;
    }

    /**
     * Writes a blank 48x48 PNG into the Images folder of the app's data directory and returns the
     * full path, the form the App columns hold.
     */
    public static String image(String name) throws Exception {
        File file = new File(WebAppUtils.getAppDataDirectory(app()) + "/Images", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Counts adapter items rather than child views, so the result does not depend on what is laid
     * out.
     */
    public static int listed(Web2App main) {
        return ((ListView) main.findViewById(R.id.lvList)).getAdapter().getCount();
    }

    /** Taps the app at position in the main list, then the button of the popup it opens; returns that button. */
    public static Button tapApp(Web2App main, int position, int button) {
        ListView list = main.findViewById(R.id.lvList);
        // The clicked view comes from the adapter itself, so the launcher's item listener sees a
        // real row for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(0);
        // The app popup is a PopupWindow, not a dialog, so its button is found through the
        // application shadow's latest popup.
        Button b = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button);
        b.performClick();
        settle(0);
        return b;
    }

    public static void allowUnknownSources(boolean allow) {
        // The build checks this global setting before anything is sent; 0 makes it stop with the
        // unknown-sources alert.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, allow ? 1 : 0);
    }

    /**
     * The request log grows through the whole test, so from must be a size read earlier in the
     * same test; the result is a view into the log.
     */
    public static List<String> requestsSince(int from) {
        List<String> all = AppServer.requests();
        return all.subList(from, all.size());
    }

    @Test
    public void buildFromThePopupUploadsEverythingThenBuildsDownloadsInstallsAndPublishes() throws Exception {
        loggedInAs(USER, PASSWD, false);
        allowUnknownSources(true);
        Web2App main = startMain();
        newDraft(main, "My Cafe", "com.example.mycafe");

        tapApp(main, 0, R.id.btBuild);
        // Choosing rdYes before confirming is what sends app_deployment "Y" in transAppInfo2.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rdYes).performClick(); // show it in the gallery
        // Read after the build dialog is open, so only the requests the confirmation starts are
        // compared below.
        int before = AppServer.requests().size();
        press(AlertDialog.BUTTON_POSITIVE);
        // peek leaves the intent in place; getNextStartedActivity then takes it.
        run("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        run("sendInfoParse", () -> requestsSince(before).contains("/app/sendInfoParse.ax"));

        // the icon, six setup images, four menus (three built-in icons and the page menu) and the page's image
        String srno = AppServer.lastParams("/app/makeBuild_web2app.ax").get("app_srno");
        // The full chain in order: app info, icon, six setup images, four menus, one paragraph
        // image, the build, the download of the built APK under the server's srno, then
        // publishing.
        assertEquals("transAppInfo2 saveAppIcon " + "saveAppSetup ".repeat(6) + "saveContentsSetupFile ".repeat(4) + "saveParaSetupFile "
                + "makeBuild_web2app /app_build/work/1/" + srno + "/com.example.mycafe_1.0.apk sendInfoParse",
                String.join(" ", requestsSince(before)).replace("/app/", "").replace(".ax", ""));
        // The installer's data path is the APK the app saved, which AppServer's build filled with
        // the uploaded files.
        try (ZipFile apk = new ZipFile(installer.getData().getPath())) { // the stand-in's build packs what was uploaded
            assertEquals(13, apk.size());
            assertTrue(apk.getEntry("assets/upload/app/" + srno + "/menu4_tmp_4_com.example.mycafe.png") != null);
            assertTrue(apk.getEntry("assets/upload/app/" + srno + "/para1_1_1_tmp_com.example.mycafe.png") != null);
        }
        assertEquals("Y", new JSONObject(AppServer.lastParams("/app/transAppInfo2.ax").get("app")).getString("app_deployment"));
        assertEquals("com.example.mycafe_1.0.apk", AppServer.lastParams("/app/sendInfoParse.ax").get("file_name"));

        // the completion dialog reloads the list, where the app is now built: its share and announce buttons work
        run("the completion dialog", () -> message().equals(main.getString(R.string.build_message8)));
        press(AlertDialog.BUTTON_POSITIVE);
        ListView list = main.findViewById(R.id.lvList);
        // Waits for the reload request and for the single entry's fields[7] to stop being "Y"
        // before tapping announce.
        run("the reloaded list", () -> listed(main) == 1 && requestsSince(before).contains("/app/listApp.ax")
                && !"Y".equals(((Web2App.AppInfo) list.getAdapter().getItem(0)).fields[7]));
        assertTrue(tapApp(main, 0, R.id.btAnnounce).isEnabled());
    }

    @Test
    public void rebuildOfAServerAppBuildsItAgainAndInstallsIt() throws Exception {
        loggedInAs(USER, PASSWD, false);
        allowUnknownSources(true);
        String srno = builtServerApp("Travel Log", "com.example.travellog");
        Web2App main = startMain();
        run("the server app", () -> listed(main) == 1);

        // For a server app the popup's build button reads as rebuild.
        assertEquals(main.getString(R.string.menu1_rebuild), tapApp(main, 0, R.id.btBuild).getText().toString());
        int before = AppServer.requests().size();
        press(AlertDialog.BUTTON_POSITIVE);
        run("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getData().getPath().endsWith("/com.example.travellog_2.0.apk"));
        run("sendInfoParse", () -> requestsSince(before).contains("/app/sendInfoParse.ax"));
        // Only makeReBuild, the download of the _2.0 APK and publishing are sent: a rebuild
        // uploads nothing again.
        assertEquals(List.of("/app/makeReBuild_web2app.ax", "/app_build/work/1/" + srno + "/com.example.travellog_2.0.apk",
                "/app/sendInfoParse.ax"), requestsSince(before));
        assertEquals(srno, AppServer.lastParams("/app/makeReBuild_web2app.ax").get("app_srno"));
    }

    @Test
    public void anInstallerThatCannotStartEndsTheRebuildWithItsError() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        allowUnknownSources(true);
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, whose text the app shows as the alert message.
        shadowOf(app()).checkActivities(true); // no app on this device opens an APK

        tapApp(main, 0, R.id.btBuild);
        int before = AppServer.requests().size();
        AlertDialog build = press(AlertDialog.BUTTON_POSITIVE);
        run("the installer's error", () -> message().startsWith("android.content.ActivityNotFoundException"));
        settle(300);
        // The error ends the chain: the build dialog is closed and publishing is never sent.
        assertFalse(build.isShowing());
        assertFalse(requestsSince(before).contains("/app/sendInfoParse.ax"));
    }

    @Test
    public void buildAsksForLoginUnknownSourcesAndACompleteApp() throws Exception {
        Web2App main = startMain();
        long srno = newDraft(main, "My Cafe", "com.example.mycafe");

        tapApp(main, 0, R.id.btBuild);
        // Without a login the build only shows a toast and opens Setting.
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.alert_need_login), ShadowToast.getTextOfLatestToast());

        loggedInAs(USER, PASSWD, false);
        allowUnknownSources(false);
        tapApp(main, 0, R.id.btBuild);
        assertEquals(main.getString(R.string.alert_need_unknown_sopurces), message());

        allowUnknownSources(true);
        // An installed debuggable package with the app's name blocks the build until it is
        // uninstalled; the positive button starts ACTION_DELETE for it.
        AppPopupTest.installed("com.example.mycafe", ApplicationInfo.FLAG_DEBUGGABLE);
        tapApp(main, 0, R.id.btBuild);
        assertEquals(main.getString(R.string.alert_unsigned_package), message());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.mycafe", uninstall.getAction() + " " + uninstall.getDataString());
        // Removed here so the next taps get past that check to the app's own fields.
        shadowOf(app().getPackageManager()).removePackage("com.example.mycafe");

        // the checks run in the order name, English name, market class, menus, icon: spoil the app from the end
        Object[][] faults = {{"app_icon", "/gone.png", R.string.error_message18}, {"market_class", "", R.string.error_message12},
                {"app_eng_name", "", R.string.error_message8}};
        // Faults add up, each spoiling a field checked earlier than the last one: after the icon
        // fails with error18, an empty market class reports error12 though the icon is still gone,
        // then the English name error8.
        for (Object[] fault : faults) {
            execSql("Update App Set " + fault[0] + " = ? Where app_srno = ?", fault[1], srno);
            tapApp(main, 0, R.id.btBuild);
            assertEquals(main.getString((Integer) fault[2]), message());
        }
        // None of these refusals got as far as sending the app's information.
        assertFalse(AppServer.requests().contains("/app/transAppInfo2.ax"));
    }

    @Test
    public void aServerRefusalOrStopEndsTheBuild() throws Exception {
        loggedInAs(USER, PASSWD, false);
        allowUnknownSources(true);
        Web2App main = startMain();
        newDraft(main, "My Cafe", "com.example.mycafe");

        // refused at the first step: the server's message, and the build dialog closes
        AppServer.setMinAppVersion("99.0");
        tapApp(main, 0, R.id.btBuild);
        AlertDialog build = press(AlertDialog.BUTTON_POSITIVE);
        run("the refusal", () -> message().startsWith("Please update the app"));
        assertFalse(build.isShowing());
        // The refusal of the first request stops every upload after it.
        assertFalse(AppServer.requests().contains("/app/saveAppIcon.ax"));

        // refused at the last step, the publishing after the install: the server's message as well
        AppServer.setMinAppVersion(null);
        tapApp(main, 0, R.id.btBuild);
        press(AlertDialog.BUTTON_POSITIVE);
        run("the build", () -> AppServer.requests().contains("/app/makeBuild_web2app.ax"));
        // Raised only once makeBuild is seen, so only the later publishing is refused; finally
        // clears it even if the wait fails.
        AppServer.setMinAppVersion("99.0");
        try {
            run("the refused publishing", () -> message().startsWith("Please update the app"));
        } finally {
            AppServer.setMinAppVersion(null);
        }
        // The refused sendInfoParse still reached the server's log.
        assertTrue(AppServer.requests().contains("/app/sendInfoParse.ax"));

        // stopped: nothing more is sent but the request in flight
        tapApp(main, 0, R.id.btBuild);
        int from = AppServer.requests().size();
        build = press(AlertDialog.BUTTON_POSITIVE);
        run("the first upload", () -> requestsSince(from).contains("/app/saveAppIcon.ax"));
        press(AlertDialog.BUTTON_POSITIVE); // the start button is now "stop"
        assertFalse(build.isShowing());
        int stopped = AppServer.requests().size();
        // Moving the main looper's clock five seconds lets any delayed step run; at most the one
        // request already in flight may still arrive after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(300);
        assertTrue(requestsSince(stopped).toString(), requestsSince(stopped).size() <= 1);
    }
}
