package kr.co.belvano.web2app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.users.UserSession;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

public class SettingTest extends AppTestBase {

    @Before
    public void signedPackage() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] {new Signature("3082")};
    }

    @Test
    public void logsInFromTheMainMenu() {
        AppServer.addUser("maker@mail.example", "secret1", false);
        Web2App main = startMain();
        shadowOf(main).clickMenuItem(102);
        Setting setting = startNext(main, Setting.class);
        click(setting, R.id.btnSign);
        AlertDialog login = dialog();
        type(login, R.id.etUserId, "maker@mail.example");
        type(login, R.id.etPasswdCurrent, "secret1");
        ((CheckBox) login.findViewById(R.id.cbAutoLogin)).setChecked(true);
        press(login, AlertDialog.BUTTON_POSITIVE);
        UserSession session = new UserSession(app());
        waitUntil("login", () -> "Y".equals(session.getIsLogin()));
        assertEquals(str(R.string.change_passwd), ((Button) setting.findViewById(R.id.btnSign)).getText());
        assertEquals(str(R.string.login_message3), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(int id) {
        return app().getString(id);
    }
}
