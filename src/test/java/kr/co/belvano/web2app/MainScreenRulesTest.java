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
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;
import standin.ParseServer;

/** The rules and error paths the main screen's jobs rest on. */
public class MainScreenRulesTest extends AppTestBase {

    @Test
    public void loginErrorsAskForTheUpdateOrEndTheApp() throws Exception {
        loggedInAs("old@example.com", "pw", false);
        AppServer.setMinAppVersion("999");
        Web2App main = startMain();
        waitUntil("the update question", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(AppServer.requests().contains("/app/listApp.ax"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.co.belvano.web2app", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        AppServer.setMinAppVersion(null);
        AppServer.stopUser("old@example.com");
        Web2App refused = startMain();
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This account is stopped.", shadowOf(latestAlert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void facebookTokenLogsInThroughFacebook() {
        FacebookSdk.sdkInitialize(app());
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
        Robolectric.buildActivity(Web2App.class).setup();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpPopup);
        help.cancel();
        waitUntil("the start goes on", () -> AppServer.requests().contains("/app/listBestApp.ax"));
        assertEquals("", WebAppUtils.loadVersionedValue(app()));
        ShadowDialog.reset();
        Robolectric.buildActivity(Web2App.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpPopup);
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
        assertEquals(1, count("Select count(*) From App Where app_srno = ?", wizard.getIntent().getLongExtra("app_srno", -1)));
    }

    @Test
    public void adminAloneGetsTheServerSwitchWhichCyclesTheServers() {
        loggedInAs("boss@example.com", "pw", true);
        Web2App main = startMain();
        Menu menu = ReflectionHelpers.getField(main, "optionsMenu");
        waitUntil("the server switch", () -> menu.findItem(R.id.build) != null);
        for (String server : new String[] {"1", "2", "3", "1"}) {
            shadowOf(main).clickMenuItem(R.id.build);
            assertEquals(server, WebAppUtils.getPreference(app(), "server"));
        }
    }

    @Test
    public void bestAppKeptOnParseInstallsFromParse() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        byte[] apk = "PK parse-kept apk".getBytes(StandardCharsets.UTF_8);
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
}
