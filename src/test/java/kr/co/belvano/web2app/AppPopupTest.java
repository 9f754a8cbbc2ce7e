/*
 * Checks, under Robolectric, what each button of the popup for an app in the main list does: the
 * screen it starts with its extras and request code, the toast or dialog it shows, and the
 * database row or server request it leaves. Local drafts come from BuildChainTest.newDraft and
 * server apps from mainWithServerApp. Each test taps through tapApp, whose returned view's enabled
 * state some checks read. AppServer's record of request paths and parameters shows which server
 * calls a button made.
 */
package kr.co.belvano.web2app;

import static kr.co.belvano.web2app.BuildChainTest.listed;
import static kr.co.belvano.web2app.BuildChainTest.mainWithServerApp;
import static kr.co.belvano.web2app.BuildChainTest.newDraft;
import static kr.co.belvano.web2app.BuildChainTest.tapApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import com.facebook.AccessToken;
import com.facebook.Profile;
import java.io.File;
import java.util.Collections;
import kr.co.belvano.web2app.asp.MarketReg;
import kr.co.belvano.web2app.billing.AspRegOptions;
import kr.co.belvano.web2app.preview.Splash;
import kr.co.belvano.web2app.users.UserQuestion;
import kr.co.belvano.web2app.users.UserQuestion4App;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

/** Job 9: the buttons of the popup that a tap on an app in the main list opens. */
public class AppPopupTest extends AppTestBase {

    /**
     * Pops the next activity started for a result and checks its class, so each call consumes one
     * start and calls must follow the order of the taps.
     */
    private static IntentForResult started(Web2App main, Class<?> type) {
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** The built app installed on this device, as the installer leaves it. */
    static void installed(String packageName, int flags) {
        // Registers the package with the shadow package manager, so code that looks the package up
        // finds it installed with the given application flags.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * A draft has no shared build yet, so share and download stay disabled, and deleting it only
     * marks the local row.
     */
    @Test
    public void aDraftIsEditedPreviewedAndDeletedButNotYetShared() throws Exception {
        Web2App main = startMain();
        long srno = newDraft(main, "My Cafe", "com.example.mycafe");
        File image = new File(BuildChainTest.image("com.example.mycafe"));
        // Removing the draft's image first lets the first tap show that the popup puts a
        // placeholder file back and shows alert_image_not_exist.
        assertTrue(image.delete());

        // a tap puts a placeholder in place of a lost image and says so
        assertFalse(tapApp(main, 0, R.id.btShare).isEnabled());
        assertEquals(main.getString(R.string.alert_image_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(image.exists());
        assertFalse(tapApp(main, 0, R.id.btDownload).isEnabled());
        tapApp(main, 0, R.id.btEdit);
        Intent edit = started(main, Wizard.class).intent;
        assertEquals(srno, edit.getLongExtra("app_srno", 0));
        assertEquals("N", edit.getStringExtra("pay_user"));
        tapApp(main, 0, R.id.btPreview);
        Intent preview = started(main, Splash.class).intent;
        assertEquals(srno, preview.getLongExtra("app_srno", 0));
        // A draft is previewed from local data, so Splash gets is_local Y.
        assertEquals("Y", preview.getStringExtra("is_local"));

        tapApp(main, 0, R.id.btDelete);
        assertEquals(main.getString(R.string.alert_delete_main), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, listed(main));
        assertEquals("delete", rows("Select app_status From App Where app_srno = ?", srno)); // kept, marked deleted
        // Deleting a draft sends no deleteAppApk request to the server.
        assertFalse(AppServer.requests().contains("/app/deleteAppApk.ax"));
    }

    @Test
    public void aServerAppOpensItsScreensAndIsDeletedOnTheServer() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        // The app's number is taken from the parameters of the last sendInfoParse request, so
        // later extras can be compared with it.
        long srno = Long.parseLong(AppServer.lastParams("/app/sendInfoParse.ax").get("app_srno"));

        assertFalse(tapApp(main, 0, R.id.btEdit).isEnabled());
        assertFalse(tapApp(main, 0, R.id.btUpdate).isEnabled()); // no market registration yet
        tapApp(main, 0, R.id.btRequest);
        assertEquals(srno, started(main, UserQuestion.class).intent.getLongExtra("app_srno", 0));
        // Each row holds a button's id name, the pay_option AspRegOptions should get and the
        // expected request code; the id is looked up by name at each pass.
        String[][] orders = {{"btRemovead", "am_wa_02", "13"}, {"btApkSign", "am_wa_03", "14"}};
        for (String[] order : orders) {
            tapApp(main, 0, main.getResources().getIdentifier(order[0], "id", main.getPackageName()));
            IntentForResult pay = started(main, AspRegOptions.class);
            assertEquals(order[1], pay.intent.getStringExtra("pay_option"));
            assertEquals(Integer.parseInt(order[2]), pay.requestCode);
            assertEquals(srno, pay.intent.getLongExtra("app_srno", 0));
        }
        tapApp(main, 0, R.id.btMarket);
        assertEquals(17, started(main, MarketReg.class).requestCode);
        tapApp(main, 0, R.id.btAnnounce);
        Intent announce = started(main, NotificationList.class).intent;
        assertEquals("com.example.travellog N", announce.getStringExtra("package_name") + " " + announce.getStringExtra("use_market"));
        tapApp(main, 0, R.id.btOne2one);
        // Before the package is installed, one-to-one only shows alert_install_app; after
        // installed() it starts UserQuestion4App and sends the app's broadcast.
        assertEquals(main.getString(R.string.alert_install_app), ShadowToast.getTextOfLatestToast());
        installed("com.example.travellog", 0);
        tapApp(main, 0, R.id.btOne2one);
        assertEquals("com.example.travellog", started(main, UserQuestion4App.class).intent.getStringExtra("package_name"));
        // The first broadcast is the one sent by the one-to-one tap, with its action built from
        // the package name.
        Intent admin = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("android.com.example.travellog.receiver1 AppAdmin", admin.getAction() + " " + admin.getStringExtra("Group"));
        tapApp(main, 0, R.id.btIphoneApp);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent contact = shadowOf(main).getNextStartedActivity(); // a call in Korean, else a mail
        assertEquals(Intent.ACTION_SENDTO + " mailto", contact.getAction() + " " + contact.getData().getScheme());

        tapApp(main, 0, R.id.btDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        // The server delete finishes in the background, so the test waits until the list is empty
        // before checking the request's app_srno.
        run("the server's delete", () -> listed(main) == 0);
        assertEquals(String.valueOf(srno), AppServer.lastParams("/app/deleteAppApk.ax").get("app_srno"));
    }

    @Test
    public void shareCopiesTheDownloadLinkOrSharesOnFacebook() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");

        tapApp(main, 0, R.id.btShare);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        share.findViewById(R.id.btnShare).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("download.do?package_name=com.example.travellog"));
        assertEquals(main.getString(R.string.alert_copy_clipboard), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isShowing());

        tapApp(main, 0, R.id.btShare);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnFacebook).performClick();
        assertEquals(main.getString(R.string.build_message19), ShadowToast.getTextOfLatestToast());
        // With a token set, the same tap gives build_message18 instead of build_message19; the
        // finally block clears it so later tests start without one.
        AccessToken.setCurrentAccessToken(new AccessToken("token", Profile.LOCAL_ID, Collections.<String>emptyList()));
        try {
            tapApp(main, 0, R.id.btShare);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnFacebook).performClick();
            assertEquals(main.getString(R.string.build_message18), ShadowToast.getTextOfLatestToast());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void downloadFetchesTheApkThenInstallsIt() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        // The downloaded file is named from the package and version, here 1.0, under the app data
        // apk folder.
        File apk = new File(WebAppUtils.getAppDataDirectory(app()) + "/apk/com.example.travellog_1.0.apk");

        tapApp(main, 0, R.id.btDownload);
        // The confirmation message names the target path before anything is fetched.
        assertTrue(message().contains(apk.getPath()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The download runs in the background, so the test waits for the build_message8 toast
        // before checking the file has content.
        run("the download", () -> main.getString(R.string.build_message8).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(apk.length() > 0);

        tapApp(main, 0, R.id.btDownload);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnExecute).performClick();
        // With the apk on disk, a later tap offers execute and install; execute fails with
        // alert_not_inatll because the package is not installed.
        assertEquals(main.getString(R.string.alert_not_inatll), ShadowToast.getTextOfLatestToast());
        tapApp(main, 0, R.id.btDownload);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnInstall).performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        // Install opens the downloaded apk file with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " " + apk.getPath(), install.getAction() + " " + install.getData().getPath());
    }
}
