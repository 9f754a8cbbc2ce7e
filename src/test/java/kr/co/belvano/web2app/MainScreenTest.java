/*
 * Robolectric tests for the Web2App main screen's everyday work, checking their results in the
 * local database, the app data folders, the AppServer request log or ParseServer. They cover
 * seeding and folder creation, first-run help, auto login, the merged app list, the best-app pager
 * and install, the push read count, the options menu, restoring a server app and the back-key
 * question. tapRestore is shared with MainScreenRulesTest: it waits for the single server app row
 * and taps its restore mark. Because requests run off the main thread, assertions follow waits on
 * request logs, list counts or the buildState field.
 */
package kr.co.belvano.web2app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import kr.co.belvano.web2app.setting.Setting;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import standin.AppServer;
import standin.ParseServer;

/** The main screen's jobs, each from the launcher's own start. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void startSeedsDatabaseAndMakesFolders() {
        Web2App main = startMain();
        assertNotNull(main.findViewById(R.id.lvList));
        // Seeding gives one Contents row, number 2, and 32 common codes of the APP_SETUP_WEB2APP
        // class.
        assertEquals(1, count("Select count(*) From Contents Where contents_srno = 2"));
        assertEquals(32, count("Select count(*) From Common_Code Where common_clss_cd = 'APP_SETUP_WEB2APP'"));
        // Every one of these folders must exist under the app data directory after start.
        for (String folder : new String[] {"Images", "apk", "Icon", "Html", "Banner", "Backup"}) {
            assertTrue(folder, new File(WebAppUtils.getAppDataDirectory(app()), folder).isDirectory());
        }
        // a second start seeds nothing twice
        startMain();
        // Counts without the class filter: the whole table still holds 32 after two starts, so
        // seeding adds no duplicates.
        assertEquals(32, count("Select count(*) From Common_Code"));
        assertEquals(1, count("Select count(*) From Contents"));
    }

    @Test
    public void firstRunHelpShowsOncePerVersionAndStartLeadsOn() {
        loggedInAs("help@example.com", "pw1234", false);
        // Setup shows HelpPopup before any login; login starts only after the Start button, which
        // also stores Y for this version.
        Web2App main = Robolectric.buildActivity(Web2App.class).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpPopup && help.isShowing());
        assertFalse(AppServer.requests().contains("/app/login.ax"));
        help.findViewById(R.id.btnHelpStart).performClick();
        waitUntil("login and list", () -> AppServer.requests().contains("/app/listApp.ax"));
        assertTrue(AppServer.requests().contains("/app/login.ax"));
        assertEquals("Y", WebAppUtils.loadVersionedValue(main));
        ShadowDialog.reset();
        Web2App again = Robolectric.buildActivity(Web2App.class).setup().get();
        // With Y stored for this version, the second start shows no help.
        assertFalse(ShadowDialog.getLatestDialog() instanceof HelpPopup);
        // its start ends here, so that no answer of it reaches the next test's screen
        waitUntil("the second start's best apps", () -> "Completed".equals(ReflectionHelpers.getField(again, "buildState")));
    }

    @Test
    public void autoLoginAtStartLogsInAndAsksForTheList() {
        loggedInAs("auto@example.com", "secret1", false);
        startMain();
        waitUntil("the list", () -> AppServer.requests().contains("/app/listApp.ax"));
        // The password reaches login.ax not as typed but as this 32-character hex string, and the
        // session then records the login as Y.
        assertEquals("e5e86212b9af265ceaa0d65f329d0f32", AppServer.lastParams("/app/login.ax").get("user_passwd"));
        assertEquals("auto@example.com", AppServer.lastParams("/app/login.ax").get("user_id"));
        assertEquals("Y", new UserSession(app()).getIsLogin());
    }

    @Test
    public void appListMergesLocalAndServerAppsWithBadges() throws Exception {
        loggedInAs("list@example.com", "pw", false);
        // Server Only is paid with am_wa_03, so only its row shows the pay and no-edit badges;
        // Shared exists on both sides under the server number and must appear once.
        String paid = serverApp("list@example.com", "pw", "Server Only", "com.example.serveronly", "20240103100000");
        pay("list@example.com", "pw", paid, "am_wa_03");
        String shared = serverApp("list@example.com", "pw", "Shared", "com.example.shared", "20240101100000");
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        db.insertApp("Local Only", "com.example.localonly", "", "edit", "20240102100000", 0);
        db.insertApp("Shared", "com.example.shared", "", "edit", "20240101100000", Integer.parseInt(shared));
        db.insertApp("Undated", "com.example.undated", "", "edit", "", 0); // sorts last
        db.close();
        Web2App main = startMain();
        ListView list = main.findViewById(R.id.lvList);
        // Four rows are expected: Server Only, Local Only, Shared merged into one, and Undated,
        // ordered newest date first with the undated app last.
        waitUntil("four rows", () -> list.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutList).getVisibility());
        String[] names = {"Server Only", "Local Only", "Shared", "Undated"};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());
            // Only row 0, the paid server app, shows all three badges.
            int badge = i == 0 ? View.VISIBLE : View.GONE;
            assertEquals(names[i], badge, row.findViewById(R.id.tvPay1).getVisibility());
            assertEquals(names[i], badge, row.findViewById(R.id.tvPay3).getVisibility());
            assertEquals(names[i], badge, row.findViewById(R.id.tvNoEdit).getVisibility());
        }
    }

    @Test
    public void bestAppsFillThePagerAndTheSlideshowTurnsIt() {
        // With these two deployed apps the pager holds two pages, whose first names are Cafe Menu
        // and Best Three.
        AppServer.addDeployedApp("Best Three", "com.example.bestthree", true);
        AppServer.addDeployedApp("Best Four", "com.example.bestfour", true);
        WebAppUtils.markVersionChecked(app());
        ActivityController<Web2App> controller = Robolectric.buildActivity(Web2App.class);
        // delayMs is set before setup so the slideshow turns within the wait; it must reach page 1
        // and then wrap back to 0.
        ReflectionHelpers.setField(controller.get(), "delayMs", 300);
        Web2App main = controller.setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        waitUntil("two pages of best apps", () -> pager.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPager).getVisibility());
        List<String> firsts = new ArrayList<>();
        // Child order need not match page order, so the collected first names are checked with
        // containsAll.
        for (int i = 0; i < pager.getChildCount(); i++) {
            firsts.add(((TextView) pager.getChildAt(i).findViewById(R.id.tvAppName1)).getText().toString());
        }
        assertTrue(firsts.toString(), firsts.containsAll(List.of("Cafe Menu", "Best Three")));
        waitUntil("the slideshow turns the page", () -> pager.getCurrentItem() == 1);
        waitUntil("and comes round again", () -> pager.getCurrentItem() == 0);
    }

    @Test
    public void installBestAppDownloadsItAndOpensTheInstaller() throws Exception {
        Web2App main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        waitUntil("best apps", () -> pager.getChildCount() > 0);
        assertEquals("Cafe Menu", ((TextView) pager.findViewById(R.id.tvAppName1)).getText().toString());
        pager.findViewById(R.id.layoutBestApp1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming downloads the first best app into the apk folder and opens the package
        // installer on that file.
        run("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(WebAppUtils.getAppDataDirectory(app()), "apk"), apk.getParentFile());
        // Fetches the same APP_LOCATION straight from the server's app_build/work path to compare
        // its bytes with the saved apk.
        String location = post("/app/listBestApp.ax").getJSONArray("report").getJSONObject(0).getString("APP_LOCATION");
        try (InputStream in = new URL(WebAppUtils.getBaseUrl(app()) + "/app_build/work" + location).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        // Without a Parse id no sendInfoParse.ax request is made, unlike the Parse-kept case in
        // MainScreenRulesTest.
        assertFalse(AppServer.requests().contains("/app/sendInfoParse.ax"));
    }

    @Test
    public void pushReadCountGoesUpAtStart() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        String push = ParseServer.put("PushInfo", new JSONObject().put("receivedNo", 3));
        // A stored NotiObjectid marks an unread push; start must clear it and raise the Parse
        // receivedNo from 3 to 4.
        WebAppUtils.putPreference(app(), "NotiObjectid", push);
        startMain();
        waitUntil("the read is counted", () -> "".equals(WebAppUtils.getPreference(app(), "NotiObjectid")));
        waitUntil("the count is saved", () -> parseNumber("PushInfo", push, "receivedNo") == 4);
    }

    @Test
    public void optionsMenuOpensWizardSettingsAndNotice() throws Exception {
        Web2App main = startMain();
        // Waits for buildState Completed so that the menu is built and the user known before the
        // menu is read.
        waitUntil("best apps", () -> "Completed".equals(ReflectionHelpers.getField(main, "buildState")));
        Menu menu = ReflectionHelpers.getField(main, "optionsMenu");
        assertNotNull(menu.findItem(R.id.wizard));
        assertNull("server switch is for the admin only", menu.findItem(R.id.build));
        shadowOf(main).clickMenuItem(R.id.wizard);
        // The wizard item asks first; confirming makes a draft App row in edit status with 32
        // setup rows.
        press(DialogInterface.BUTTON_POSITIVE);
        Wizard wizard = startNext(main, Wizard.class);
        long draft = wizard.getIntent().getLongExtra("app_srno", -1);
        assertEquals(1, count("Select count(*) From App Where app_srno = ? and app_status = 'edit'", draft));
        assertEquals(32, count("Select count(*) From App_Setup Where app_srno = ?", draft));
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] {new Signature("3082")};
        shadowOf(main).clickMenuItem(R.id.action_settings);
        startNext(main, Setting.class);
        shadowOf(main).clickMenuItem(R.id.etc);
        // The etc item shows the notice dialog, whose text begins with the Web2App Notice line.
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.tvNotice);
        assertTrue(notice.getText().toString().startsWith("Web2App Notice\n"));
    }

    /** Waits for the one server app of the main list and taps its restore mark; returns the list. */
    static ListView tapRestore(Web2App main) {
        ListView list = main.findViewById(R.id.lvList);
        // getView with a null convert view builds a fresh row, and its tvNoEdit mark is the one
        // tapped.
        waitUntil("the server app", () -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvNoEdit).performClick();
        return list;
    }

    @Test
    public void restoreAnAppFromTheServer() throws Exception {
        loggedInAs("restore@example.com", "pw", false);
        String image = post("/app/listBestApp.ax").getJSONArray("report").getJSONObject(0).getString("APP_ICON");
        // The server copy carries a splash setup pointing to a best app's icon, a contents choice,
        // and one row each of contents setup, page, paragraph and paragraph setup, so the restore
        // must write one row into each table.
        serverApp("restore@example.com", "pw", "Kept Cafe", "com.example.keptcafe", "20240105100000",
                "app_setup", "[{setup_srno:1,setup_name:SPLASH,setup_value:'" + image + "'},{setup_srno:3,setup_name:VERSION,setup_value:'1.0'}]",
                "use_contents", "{contents_srno:2}",
                "contents_setup", "[{setup_srno:1,setup_name:Menu,setup_value:'ic_menu_finish!!ib_finish!!Web2app_finish',"
                        + "contents_srno:2,setup_order:1,setup_degree:0}]",
                "pages", "[{pages_srno:1,pages_name:'Home',pages_filename:'home.html'}]",
                "paragraph", "[{para_srno:1,para_type:1,para_order:1,pages_srno:1}]",
                "para_setup", "[{setup_srno:1,setup_type:1,setup_name:Text,para_srno:1,pages_srno:1,setup_value:'Hello',setup_order:1}]");
        Web2App main = startMain();
        ListView list = tapRestore(main);
        press(DialogInterface.BUTTON_POSITIVE);
        run("the restore", () -> count("Select count(*) From App Where app_name = 'Kept Cafe'") == 1);
        String where = " Where app_srno = (Select app_srno From App Where app_name = 'Kept Cafe')";
        for (String table : new String[] {"Use_Contents", "Contents_Setup", "Pages", "Paragraph", "Para_Setup"}) {
            assertEquals(table, 1, count("Select count(*) From " + table + where));
        }
        // The progress view is gone once the done message replaces it, and the splash file must
        // then be downloaded with some content.
        run("the done message", () -> ShadowDialog.getLatestDialog().findViewById(R.id.pbProgress) == null);
        File splash = new File(rows("Select setup_value From App_Setup" + where + " and setup_name = 'SPLASH'"));
        waitUntil("the splash image", () -> splash.length() > 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK the list still has one row, now stored locally, so its no-edit mark is hidden.
        waitUntil("the restored app in the list", () -> list.getAdapter().getCount() == 1
                && list.getAdapter().getView(0, null, list).findViewById(R.id.tvNoEdit).getVisibility() == View.GONE);
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        Web2App main = startMain();
        // onKeyDown consumes back and only asks; the screen finishes only after the positive
        // answer.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
