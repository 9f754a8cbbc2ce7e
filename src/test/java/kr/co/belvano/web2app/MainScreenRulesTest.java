/*
 * Robolectric tests that drive the Web2App main activity against AppServer and ParseServer to
 * check its edge rules. A forced update or a stopped account must end the app, and a Facebook
 * token must switch the login request. Help must return until Start is pressed and again after a
 * version change, and the request thread must die with the activity. An old database must be
 * upgraded at start, the restore dialog must wrap its text, and a cancelled script confirm must be
 * cancelled. Most tests set server or preference state first, start the screen, then wait on the
 * server's request log or on dialogs before asserting, because the screen's work runs off the main
 * thread.
 */
package kr.co.belvano.web2app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import kr.co.belvano.web2app.preview.Html5WebView;
import kr.co.belvano.web2app.preview.PreviewTest;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;
import standin.ParseServer;

/** The rules and error paths the main screen's jobs rest on. */
public class MainScreenRulesTest extends AppTestBase {

    @Test
    public void loginErrorsAskForTheUpdateOrEndTheApp() throws Exception {
        loggedInAs("old@example.com", "pw", false);
        // A minimum version of 999 makes login answer with the update question, so the list
        // request must stay unsent, as the next assertion checks.
        AppServer.setMinAppVersion("999");
        Web2App main = startMain();
        waitUntil("the update question", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(AppServer.requests().contains("/app/listApp.ax"));
        // Agreeing to the update opens the store page for the app's own package and finishes the
        // main screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.co.belvano.web2app", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        // Clears the version demand so that the second start fails only on the stopped account,
        // whose refusal must also finish the screen after OK.
        AppServer.setMinAppVersion(null);
        AppServer.stopUser("old@example.com");
        Web2App refused = startMain();
        // Waits for isShowing rather than for non-null, because the first start's dismissed dialog
        // can still be the latest one until the refusal appears.
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This account is stopped.", shadowOf(latestAlert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void facebookTokenLogsInThroughFacebook() {
        FacebookSdk.sdkInitialize(app());
        // A current access token makes the start log in through the Facebook endpoint instead of
        // the e-mail one, sending the token's user id and token string.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", Profile.LOCAL_ID, Collections.<String>emptySet()));
        startMain();
        waitUntil("the list", () -> AppServer.requests().contains("/app/listApp.ax"));
        Map<String, String> sent = AppServer.lastParams("/app/loginFacebook.ax");
        assertEquals(Profile.LOCAL_ID, sent.get("facebook_id"));
        assertEquals("fb-token-1", sent.get("facebook_token"));
        assertFalse(AppServer.requests().contains("/app/login.ax"));
    }

    @Test
    public void helpClosedWithoutStartComesBackAndANewVersionShowsItAgain() {
        // No version is marked checked, so the first start shows HelpPopup; cancelling it must
        // still let the start go on, but leave the stored versioned value empty so that help comes
        // back next time.
        Robolectric.buildActivity(Web2App.class).setup();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpPopup);
        help.cancel();
        waitUntil("the start goes on", () -> AppServer.requests().contains("/app/listBestApp.ax"));
        assertEquals("", WebAppUtils.loadVersionedValue(app()));
        ShadowDialog.reset();
        Robolectric.buildActivity(Web2App.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpPopup);
        // Start stores the value for this version; appending .1 to versionName makes that stored
        // value stale, so the third start shows help again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnHelpStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.versionName = info.versionName + ".1";
        ShadowDialog.reset();
        Robolectric.buildActivity(Web2App.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpPopup);
    }

    @Test
    public void emptyListShowsTheFirstAppButtonWhichOpensTheWizard() {
        Web2App main = startMain();
        waitUntil("the list is read", () -> AppServer.requests().contains("/app/listBestApp.ax"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutFirstApp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutList).getVisibility());
        click(main, R.id.ivFirstApp);
        Wizard wizard = startNext(main, Wizard.class);
        // The first-app button creates exactly one App row and passes its app_srno to the wizard;
        // the -1 default would match no row and fail the count.
        assertEquals(1, count("Select count(*) From App Where app_srno = ?", wizard.getIntent().getLongExtra("app_srno", -1)));
    }

    @Test
    public void aDestroyedMainScreenEndsItsRequestThread() throws Exception {
        // Marking the version checked skips the help popup, so setup goes straight on to the
        // requests.
        WebAppUtils.markVersionChecked(app());
        ActivityController<Web2App> main = Robolectric.buildActivity(Web2App.class).setup();
        settle(300);
        // Reads the static serviceHolder thread; after destroy it must end within the 5 second
        // join.
        Thread requests = ReflectionHelpers.getStaticField(Web2App.class, "serviceHolder");
        main.pause().stop().destroy();
        requests.join(5000);
        assertFalse(requests.isAlive());
    }

    @Test
    public void adminAloneGetsTheServerSwitchWhichCyclesTheServers() {
        loggedInAs("boss@example.com", "pw", true);
        Web2App main = startMain();
        // The build item appears only after login reports an admin, so the test waits for it
        // before clicking.
        Menu menu = ReflectionHelpers.getField(main, "optionsMenu");
        waitUntil("the server switch", () -> menu.findItem(R.id.build) != null);
        // Each click moves the server preference one step: 1, then 2, then 3, then round to 1
        // again.
        for (String server : new String[] {"1", "2", "3", "1"}) {
            shadowOf(main).clickMenuItem(R.id.build);
            assertEquals(server, WebAppUtils.getPreference(app(), "server"));
        }
    }

    @Test
    public void bestAppKeptOnParseInstallsFromParse() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        byte[] apk = "PK parse-kept apk".getBytes(StandardCharsets.UTF_8);
        // Stores an apk file on ParseServer with a best count of 0 and links the first best app's
        // APP_SRNO to that object, so installing must fetch exactly these bytes and raise
        // apkBestCount to 1.
        String parseId = ParseServer.put("Web2app", new JSONObject().put("apkFile", ParseServer.putFile("cafe.apk", apk))
                .put("apkBestCount", 0));
        AppServer.setParseId(post("/app/listBestApp.ax").getJSONArray("report").getJSONObject(0).getLong("APP_SRNO"), parseId);
        Web2App main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        waitUntil("best apps", () -> pager.getChildCount() > 0);
        pager.findViewById(R.id.layoutBestApp1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        run("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        waitUntil("the best count", () -> parseNumber("Web2app", parseId, "apkBestCount") == 1);
    }

    @Test
    public void olderDatabasesAreBroughtUpToDateAtStart() {
        Web2App main = startMain();
        click(main, R.id.ivFirstApp);
        long srno = shadowOf(main).getNextStartedActivity().getLongExtra("app_srno", 0);
        execSql("Update App Set app_name = 'Old Cafe' Where app_srno = ?", srno);
        // as version 4 left it: no page tables, no intro or talk settings
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("Web2App.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("Drop Table Pages");
            db.execSQL("Drop Table Paragraph");
            db.execSQL("Drop Table Para_Setup");
            // Removes the common codes and setup rows past number 19, and setVersion(4) makes the
            // next open run the upgrade from version 4, which must add them back.
            db.execSQL("Delete From Common_Code Where sort_order > ?", new Object[] {19});
            db.execSQL("Delete From App_Setup Where setup_srno > ?", new Object[] {19});
            db.setVersion(4);
        }
        startMain();
        // After the upgrade there are 32 common codes again, setup rows 20 and 32 are
        // INTRO_BACK_IMAGE and TALK_WITH_ADMIN, and Pages exists again with no rows.
        assertEquals(32, count("Select count(*) From Common_Code"));
        assertEquals("INTRO_BACK_IMAGE | TALK_WITH_ADMIN", rows("Select setup_name From App_Setup Where app_srno = ? and setup_srno in (?, ?)"
                + " order by setup_srno", srno, 20, 32));
        assertEquals(0, count("Select count(*) From Pages"));

        // version 5 with the talk code already there
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("Web2App.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Upgrading from 5 when the talk code is already present must not add it twice, so the
            // count stays 32.
            db.setVersion(5);
        }
        startMain();
        assertEquals(32, count("Select count(*) From Common_Code"));
    }

    @Test
    public void restoreDialogWrapsItsMessage() throws Exception {
        loggedInAs("restore@example.com", "pw", false);
        serverApp("restore@example.com", "pw", "Kept Cafe", "com.example.keptcafe", "20240105100000");
        MainScreenTest.tapRestore(startMain());
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        // The message must be laid out with some height, yet less than half the dialog root's
        // height, so that a long text wraps instead of vanishing or filling the screen.
        assertTrue(message.getHeight() > 0 && message.getHeight() * 2 < message.getRootView().getHeight());
    }

    @Test
    public void scriptConfirmLeftWithBackIsCancelled() throws Exception {
        Html5WebView web = PreviewTest.webView(PreviewTest.openPreview());
        // The receiver does nothing; the test only reads whether cancel was called on this result.
        JsResult result = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "file:///page.html", "Leave the page?", result);
        // Cancelling the confirm dialog, as the back key does, must cancel the script's result
        // rather than leave it pending.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }
}
