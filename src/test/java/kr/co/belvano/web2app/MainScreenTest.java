package kr.co.belvano.web2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import standin.AppServer;

/** The main screen's jobs, each from the launcher's own start. */
public class MainScreenTest extends AppTestBase {

    static int count(String sql) {
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        Cursor c = db.rawContentsQuery(sql);
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("an alert is showing", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static void press(int which) {
        latestAlert().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startSeedsDatabaseAndMakesFolders() {
        Web2App main = startMain();
        assertNotNull(main.findViewById(R.id.lvList));
        assertEquals(1, count("Select count(*) From Contents Where contents_srno = 2"));
        assertEquals(32, count("Select count(*) From Common_Code Where common_clss_cd = 'APP_SETUP_WEB2APP'"));
        for (String folder : new String[] {"Images", "apk", "Icon", "Html", "Banner", "Backup"}) {
            assertTrue(folder, new File(WebAppUtils.getAppDataDirectory(app()), folder).isDirectory());
        }
        // a second start seeds nothing twice
        startMain();
        assertEquals(32, count("Select count(*) From Common_Code"));
        assertEquals(1, count("Select count(*) From Contents"));
    }

    @Test
    public void firstRunHelpShowsOncePerVersionAndStartLeadsOn() {
        loggedInAs("help@example.com", "pw1234", false);
        Web2App main = Robolectric.buildActivity(Web2App.class).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpPopup && help.isShowing());
        assertFalse(AppServer.requests().contains("/app/login.ax"));
        help.findViewById(R.id.btnHelpStart).performClick();
        waitUntil("login and list", () -> AppServer.requests().contains("/app/listApp.ax"));
        assertTrue(AppServer.requests().contains("/app/login.ax"));
        assertEquals("Y", WebAppUtils.loadVersionedValue(main));
        ShadowDialog.reset();
        Robolectric.buildActivity(Web2App.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof HelpPopup);
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        Web2App main = startMain();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
