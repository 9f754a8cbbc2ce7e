package kr.co.belvano.web2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupWindow;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.AppServer;

public class BuildChainTest extends AppTestBase {

    static final String[] SETUP_IMAGES = {"SPLASH", "INTRO_BACK_IMAGE", "INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2",
            "INTRO_PROFILE_IMAGE", "MENU_ALL_ICON"};

    /** A new app from the options menu, filled in as the wizard, the menu and the page editors store it. */
    static long newDraft(Web2App main, String name, String engName) throws Exception {
        shadowOf(main).clickMenuItem(R.id.wizard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(Wizard.class.getName(), wizard.getComponent().getClassName());
        long srno = wizard.getLongExtra("app_srno", 0);
        String png = image(name);
        String market = app().getResources().getStringArray(R.array.market_class)[1];
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        db.execSql("Update App Set app_name = '" + name + "', app_eng_name = '" + engName + "', app_icon = '" + png
                + "', market_class = '" + market + "' Where app_srno = " + srno);
        for (String setup : SETUP_IMAGES) {
            db.execSql("Update App_Setup Set setup_value = '" + png + "' Where app_srno = " + srno + " and setup_name = '" + setup + "'");
        }
        db.insertContentsSetting(1, srno, 2, "Menu", png + "!!menu1!!Web2app_page!!1", 1, 0);
        db.execSql("Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values (1, " + srno + ", 'Home', '')");
        db.execSql("Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (1, 1, " + srno + ", 2, 1)");
        db.execSql("Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order)"
                + " values (1, 1, 1, " + srno + ", 'Path', '1', '" + png + "', 1)");
        db.close();
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent());
        waitUntil("the draft in the list", () -> listed(main) > 0);
        return srno;
    }

    static String image(String name) throws Exception {
        File file = new File(WebAppUtils.getAppDataDirectory(app()) + "/Images", name.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static int listed(Web2App main) {
        return ((ListView) main.findViewById(R.id.lvList)).getAdapter().getCount();
    }

    /** Taps the app at position in the main list; returns the popup it opens. */
    static PopupWindow tapApp(Web2App main, int position) {
        ListView list = main.findViewById(R.id.lvList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(50);
        return shadowOf(app()).getLatestPopupWindow();
    }

    static void allowUnknownSources() {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
    }

    @Test
    public void buildFromPopupUploadsEverythingThenBuildsDownloadsInstallsAndPublishes() throws Exception {
        loggedInAs("maker@mail.example", "secret", false);
        allowUnknownSources();
        Web2App main = startMain();
        newDraft(main, "My Cafe", "com.example.mycafe");

        tapApp(main, 0).getContentView().findViewById(R.id.btBuild).performClick();
        AlertDialog build = ShadowAlertDialog.getLatestAlertDialog();
        int before = AppServer.requests().size();
        build.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        waitUntil("sendInfoParse", () -> AppServer.requests().contains("/app/sendInfoParse.ax"));

        List<String> done = new ArrayList<>(AppServer.requests().subList(before, AppServer.requests().size()));
        String apk = done.get(done.size() - 2);
        assertTrue(apk, apk.startsWith("/app_build/work/") && apk.endsWith("/com.example.mycafe_1.apk"));
        assertEquals(Arrays.asList("/app/transAppInfo2.ax", "/app/saveAppIcon.ax", "/app/saveAppSetup.ax", "/app/saveAppSetup.ax",
                "/app/saveAppSetup.ax", "/app/saveAppSetup.ax", "/app/saveAppSetup.ax", "/app/saveAppSetup.ax",
                "/app/saveContentsSetupFile.ax", "/app/saveParaSetupFile.ax", "/app/makeBuild_web2app.ax", apk,
                "/app/sendInfoParse.ax"), done);
        Map<String, String> publish = AppServer.lastParams("/app/sendInfoParse.ax");
        assertEquals("com.example.mycafe_1.apk", publish.get("file_name"));
        assertEquals(AppServer.lastParams("/app/makeBuild_web2app.ax").get("app_srno"), publish.get("app_srno"));
    }
}
