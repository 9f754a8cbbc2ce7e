/*
 * Tests the settings screen: signing in, changing and setting a password, Facebook sign-in and
 * sign-out, joining after the terms screen, dropping out, database backup and restore, the
 * image-quality picker, and the forced-update path. Each step is checked through the dialogs and
 * toasts Setting shows, the values read back through UserSession, and the requests AppServer
 * recorded. Before each test, the app package is given a signature and push is set up. The helpers
 * open the sign dialog and fill it (login), read the newest alert dialog (dialog, message), fill
 * it (fill) and close the screen with back (close). Because dialog() returns the newest dialog,
 * each step has to open its dialog before filling or reading it.
 */
package kr.co.belvano.web2app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.BuildChainTest;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

public class SettingTest extends AppTestBase {

    /**
     * The tests read sign-in state, user id, auto-login and password through this session after
     * each action.
     */
    private final UserSession session = new UserSession(app());

    @Before
    public void signedPackage() {
        // The package info is changed in place, so later lookups of this package by the code under
        // test see the one signature.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] {new Signature("3082")};
        PushHelper.initParse(app());
    }

    @Test
    public void logsInFromTheMainMenuAndTheListReloads() {
        AppServer.addUser("maker@mail.example", "secret1", false);
        Web2App main = startMain();
        // Menu item 102 opens the settings screen from the main menu.
        shadowOf(main).clickMenuItem(102);
        Setting setting = startNext(main, Setting.class);
        assertEquals(WebAppUtils.getAppVersionName(app()), text(setting, R.id.tvVersion));
        // Auto-login is checked here, and the session then keeps "Y"; the second test signs in
        // with it unchecked and gets "N".
        login(setting, "maker@mail.example", "secret1", true);
        waitUntil("login", () -> "Y".equals(session.getIsLogin()));
        assertEquals(str(R.string.change_passwd), text(setting, R.id.btnSign));
        assertEquals("Y", session.getAutoLogin());
        // The request count is taken before closing, so only requests made after the screen
        // returns are searched for the list reload.
        int before = AppServer.requests().size();
        Intent result = close(setting);
        shadowOf(main).receiveResult(setting.getIntent(), Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("app list reload", () -> BuildChainTest.requestsSince(before).contains("/app/listApp.ax"));
    }

    @Test
    public void loginAndPasswordChangeCheckTheirInputs() {
        AppServer.addUser("maker@mail.example", "secret1", false);
        Setting setting = openSetting();
        // An empty id is rejected locally with a toast, so no wait is needed.
        login(setting, "", "secret1", false);
        assertEquals(str(R.string.login_message1), ShadowToast.getTextOfLatestToast());
        login(setting, "maker@mail.example", "wrong!", false);
        // The server's refusal arrives asynchronously as a dialog message, so the test polls for
        // it.
        waitUntil("refusal", () -> message(dialog()).equals("Wrong ID or password."));
        assertFalse("Y".equals(session.getIsLogin()));
        login(setting, "maker@mail.example", "secret1", false);
        waitUntil("login", () -> "Y".equals(session.getIsLogin()));
        assertEquals("N", session.getAutoLogin());

        click(setting, R.id.btnSign);
        AlertDialog change = dialog();
        // Different new passwords are rejected locally, and the first new-password field is
        // cleared.
        fill(change, R.id.etPasswdCurrent, "secret1", R.id.etPasswd1, "newpass1", R.id.etPasswd2, "newpass2");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.change_message4), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) change.findViewById(R.id.etPasswd1)).getText().toString());
        click(setting, R.id.btnSign);
        change = dialog();
        fill(change, R.id.etPasswdCurrent, "wrong!", R.id.etPasswd1, "newpass1", R.id.etPasswd2, "newpass1");
        press(AlertDialog.BUTTON_POSITIVE);
        // A wrong current password is refused by the server.
        waitUntil("refusal", () -> message(dialog()).equals("The current password is wrong."));
        click(setting, R.id.btnSign);
        change = dialog();
        fill(change, R.id.etPasswdCurrent, "secret1", R.id.etPasswd1, "newpass1", R.id.etPasswd2, "newpass1");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("change", () -> str(R.string.change_message5).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", session.getPasswd());
    }

    @Test
    public void facebookLoginThenSetsAPassword() {
        session.setUserId("maker@mail.example");
        Setting setting = openSetting();
        click(setting, R.id.btnSign);
        dialog().findViewById(R.id.layoutFacebook).performClick();
        // A user id is already stored, so the Facebook sign-in first asks before it switches to
        // the new account.
        waitUntil("asks to switch account", () -> message(dialog()).equals(str(R.string.build_message20)));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("facebook login", () -> "Y".equals(session.getIsLogin()));
        assertEquals(Profile.LOCAL_EMAIL, session.getUserId());
        assertEquals(Profile.LOCAL_ID, AppServer.lastParams("/app/loginFacebook.ax").get("facebook_id"));

        click(setting, R.id.btnSign);
        AlertDialog reset = dialog();
        // After a Facebook sign-in, the password dialog hides the current-password field, since
        // only a new password is set.
        assertEquals(View.GONE, reset.findViewById(R.id.etPasswdCurrent).getVisibility());
        fill(reset, R.id.etPasswd1, "fbpass1", R.id.etPasswd2, "fbpass1");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("password set", () -> str(R.string.change_message5).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Profile.LOCAL_ID, AppServer.lastParams("/app/changePasswdFacebook.ax").get("facebook_id"));

        // While signed in, the join button confirms and signs out; this also clears the Facebook
        // token and relabels the sign button.
        click(setting, R.id.btnJoin);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("logout", () -> "N".equals(session.getIsLogin()));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(str(R.string.login), text(setting, R.id.btnSign));
    }

    @Test
    public void failedFacebookProfileRequestIsReported() {
        LoginManager.getInstance().logOut();
        Setting setting = openSetting();
        click(setting, R.id.btnSign);
        dialog().findViewById(R.id.layoutFacebook).performClick();
        // Runs main-thread tasks one at a time, at most 20, until the Facebook sign-in has
        // produced a token.
        for (int i = 0; i < 20 && AccessToken.getCurrentAccessToken() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LoginManager.getInstance().logOut(); // the profile request then finds no active sign-in
        settle(50);
        assertEquals(str(R.string.build_message21), ShadowToast.getTextOfLatestToast());
        assertFalse("Y".equals(session.getIsLogin()));
    }

    @Test
    @Config(qualifiers = "ko")
    public void joinInKoreanPassesTheTermsFirst() {
        Setting setting = openSetting();
        click(setting, R.id.btnJoin);
        UseAgree terms = startNext(setting, UseAgree.class);
        // The terms are loaded from the page under server_url_1.
        assertEquals(app().getString(R.string.server_url_1) + "/UI/use_agree.html", shadowOf((WebView) terms.findViewById(R.id.wvUse)).getLastLoadedUrl());
        click(terms, R.id.btAgree);
        // Agreeing with neither box checked leaves the terms screen open.
        assertFalse(terms.isFinishing());
        ((CheckBox) terms.findViewById(R.id.cbUse)).setChecked(true);
        ((CheckBox) terms.findViewById(R.id.cbPerson)).setChecked(true);
        click(terms, R.id.btAgree);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        // Delivering the terms result to Setting opens the join dialog.
        shadowOf(setting).receiveResult(terms.getIntent(), Activity.RESULT_OK, new Intent());

        AlertDialog join = dialog();
        fill(join, R.id.etUserId, "not-an-email", R.id.etPasswd1, "secret1", R.id.etPasswd2, "secret1");
        press(AlertDialog.BUTTON_POSITIVE);
        // An id that is not an email address is rejected locally.
        assertEquals(str(R.string.join_message3), ShadowToast.getTextOfLatestToast());
        setting.showJoinDialog();
        join = dialog();
        fill(join, R.id.etUserId, "new.maker@mail.example", R.id.etPasswd1, "secret1", R.id.etPasswd2, "secret2");
        press(AlertDialog.BUTTON_POSITIVE);
        // Passwords that differ are rejected locally.
        assertEquals(str(R.string.join_message7), ShadowToast.getTextOfLatestToast());
        setting.showJoinDialog();
        join = dialog();
        fill(join, R.id.etUserId, "new.maker@mail.example", R.id.etPasswd1, "secret1", R.id.etPasswd2, "secret1");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("joined", () -> "Y".equals(session.getIsLogin()));
        assertEquals("new.maker@mail.example", session.getUserId());
        // The server receives user_passwd as this 32-character hex string, not the text that was
        // typed.
        assertEquals("e5e86212b9af265ceaa0d65f329d0f32", AppServer.lastParams("/app/saveUsers.ax").get("user_passwd"));
    }

    @Test
    public void dropOutRemovesTheAccount() {
        AppServer.addUser("maker@mail.example", "secret1", false);
        Setting setting = openSetting();
        // Dropping out is offered only after signing in.
        assertEquals(View.GONE, setting.findViewById(R.id.btnDropOut).getVisibility());
        login(setting, "maker@mail.example", "secret1", true);
        waitUntil("login", () -> "Y".equals(session.getIsLogin()));
        click(setting, R.id.btnDropOut);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("drop out", () -> "N".equals(session.getIsLogin()));
        login(setting, "maker@mail.example", "secret1", true);
        // After dropping out, the same id and password are refused by the server.
        waitUntil("refusal", () -> message(dialog()).equals("Wrong ID or password."));
    }

    @Test
    public void backsUpAndRestoresTheDatabase() throws Exception {
        Web2App main = startMain();
        shadowOf(main).clickMenuItem(102);
        Setting setting = startNext(main, Setting.class);
        // Backups go to DIY2App/<nickname>/Backup on external storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "DIY2App/" + WebAppUtils.getNickname(app()) + "/Backup/old_web2app.db");
        click(setting, R.id.btnRestore);
        // Restoring before any backup asks about the backup file by its name.
        assertTrue(message(dialog()).contains("old_web2app.db"));
        click(setting, R.id.btnBackup);
        press(AlertDialog.BUTTON_POSITIVE);
        File db = app().getDatabasePath("Web2App.db");
        // The backup is a byte-for-byte copy of the live database file.
        assertTrue(Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath())));
        // The confirmation names the backup folder with a trailing slash.
        assertEquals(str(R.string.db_alert_message6, backup.getParent() + "/"), message(dialog()));

        click(setting, R.id.btnRestore);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.db_alert_message9), message(dialog()));
        close(setting);
    }

    @Test
    public void imageQualityIsPickedAndKept() {
        Setting setting = openSetting();
        // With nothing stored yet, the quality shows 80.
        assertEquals("80", text(setting, R.id.tvQuality));
        setting.findViewById(R.id.layoutQuality).performClick();
        AlertDialog picker = dialog();
        ((SeekBar) picker.findViewById(R.id.sbNumber)).setProgress(55);
        // Seek bar progress 55 becomes quality 55 without any conversion.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("55", text(setting, R.id.tvQuality));
        assertEquals("55", WebAppUtils.getImageQuality(app()));
        // A newly built screen shows 55 too, so the value was stored and not only shown.
        assertEquals("55", text(openSetting(), R.id.tvQuality));
    }

    @Test
    public void outdatedAppIsSentBackToTheMainScreen() {
        AppServer.addUser("maker@mail.example", "secret1", false);
        Web2App main = startMain();
        shadowOf(main).clickMenuItem(102);
        Setting setting = startNext(main, Setting.class);
        // A minimum version of 99.0 is above the app's version, so the sign-in reply makes Setting
        // finish with error EXC00209 and an update message.
        AppServer.setMinAppVersion("99.0");
        login(setting, "maker@mail.example", "secret1", false);
        waitUntil("finish", setting::isFinishing);
        Intent result = shadowOf(setting).getResultIntent();
        assertEquals("EXC00209", result.getStringExtra("error_code"));
        shadowOf(main).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), result);
        // Given that result, the main screen shows the update message in a dialog.
        assertEquals(result.getStringExtra("update"), message(dialog()));
    }

    private static Setting openSetting() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Lets the work started during startup finish before the test touches the screen.
        settle(100);
        return setting;
    }

    private static void login(Setting setting, String id, String passwd, boolean auto) {
        click(setting, R.id.btnSign);
        AlertDialog login = dialog();
        fill(login, R.id.etUserId, id, R.id.etPasswdCurrent, passwd);
        ((CheckBox) login.findViewById(R.id.cbAutoLogin)).setChecked(auto);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static Intent close(Setting setting) {
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        return shadowOf(setting).getResultIntent();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Gives "" when no dialog is open yet, so polling predicates can run before a dialog
        // appears.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void fill(AlertDialog dialog, Object... idsAndTexts) {
        // Takes id and text pairs, so an odd number of arguments fails at the last id; ids must be
        // Integers and texts Strings.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String str(int id, Object... args) {
        // The arguments fill the string resource's format placeholders.
        return app().getString(id, args);
    }
}
