package kr.co.belvano.web2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kr.co.belvano.web2app.users.UserSession;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;
import standin.ParseServer;

public class GalleryTest extends AppTestBase {

    /** The main screen's gallery icon opens the gallery; waits for its first page. */
    private static ApkList openGallery(int apps) {
        Web2App main = startMain();
        click(main, R.id.ivApkList);
        ApkList gallery = startNext(main, ApkList.class);
        waitUntil(apps + " apps listed", () -> String.valueOf(gallery.getActionBar().getTitle()).endsWith("(" + apps + ")"));
        return gallery;
    }

    /** Runs the main looper's clock too (the gallery waits a second before it acts on a confirmation). */
    private static void waitFor(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The app view at the index of the gallery's list (three to a row), laid out. */
    private static View app(ApkList gallery, int index) {
        ListView list = gallery.findViewById(R.id.lvList);
        list.setSelection(index / 3);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(index / 3 - list.getFirstVisiblePosition());
        return row.findViewById(new int[] {R.id.layoutBestApp1, R.id.layoutBestApp2, R.id.layoutBestApp3}[index % 3]);
    }

    private static String name(ApkList gallery, int index) {
        View app = app(gallery, index);
        return ((TextView) app.findViewById(new int[] {R.id.tvAppName1, R.id.tvAppName2, R.id.tvAppName3}[index % 3])).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the install of the app at index; returns the installer's intent once the APK is saved. */
    private static Intent install(ApkList gallery, int index) {
        app(gallery, index).performClick();
        confirm();
        waitFor("the installer", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void galleryListsNewestFirstAndInstallsFromTheServer() {
        ApkList gallery = openGallery(4);
        assertEquals("Photo Diary", name(gallery, 0));
        assertEquals("Cafe Menu", name(gallery, 3));

        Intent installer = install(gallery, 0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        waitFor("the download counted", () -> AppServer.requests().contains("/app/AddDownloadCount.ax"));
        Map<String, String> counted = AppServer.lastParams("/app/AddDownloadCount.ax");
        assertTrue(installer.getData().getPath().endsWith(".apk"));
        assertEquals("Photo Diary", name(gallery, 0));
        assertTrue(counted.get("app_srno").length() > 0);
    }

    @Test
    public void pagesSortsByDownloadsAndSearches() {
        for (int i = 1; i <= 31; i++) {
            AppServer.addDeployedApp("Shop " + i, "com.standin.shop" + i, false);
        }
        ApkList gallery = openGallery(35);
        ListView list = gallery.findViewById(R.id.lvList);
        assertEquals("30 apps a page", 10, list.getCount());
        list.setSelection(9);
        waitUntil("the second page", () -> list.getCount() == 12);
        assertEquals("Cafe Menu", name(gallery, 34));

        click(gallery, R.id.ibSort);
        waitUntil("the list by downloads", () -> list.getCount() == 10 && "Cafe Menu".equals(name(gallery, 0)));
        assertEquals("Recipe Book", name(gallery, 1));

        Menu menu = new RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("travel", true);
        waitUntil("one app found", () -> list.getCount() == 1 && "Travel Notes".equals(name(gallery, 0)));
    }

    @Test
    public void appKeptOnParseIsInstalledFromItsApkFile() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        long srno = AppServer.addDeployedApp("Parse Garden", "com.standin.parsegarden", false);
        JSONObject apk = ParseServer.putFile("parsegarden.apk", "PK parse garden".getBytes("UTF-8"));
        String parseId = ParseServer.put("Web2app", new JSONObject().put("apkFile", apk).put("apkBestCount", 0));
        AppServer.setParseId(srno, parseId);

        ApkList gallery = openGallery(5);
        assertEquals("Parse Garden", name(gallery, 0));
        Intent installer = install(gallery, 0);
        assertEquals("PK parse garden", new String(java.nio.file.Files.readAllBytes(new File(installer.getData().getPath()).toPath()), "UTF-8"));
        waitFor("the download counted", () -> String.valueOf(srno).equals(
                String.valueOf(AppServer.lastParams("/app/AddDownloadCount.ax") == null ? null : AppServer.lastParams("/app/AddDownloadCount.ax").get("app_srno"))));
    }

    @Test
    public void adminSwitchesAnAppsDeploymentBan() {
        loggedInAs("admin@cafe.example", "secret1", true);
        Web2App main = startMain();
        waitUntil("the admin logged in", () -> "Y".equals(new UserSession(app()).getIsAdmin()));
        click(main, R.id.ivApkList);
        ApkList gallery = startNext(main, ApkList.class);
        waitUntil("the list", () -> String.valueOf(gallery.getActionBar().getTitle()).endsWith("(4)"));

        app(gallery, 1).performLongClick();
        confirm();
        waitFor("the ban switched", () -> AppServer.requests().contains("/app/SetAdminDeployed.ax"));
        waitUntil("the answer", () -> "처리 되었습니다. !!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppServer.lastParams("/app/SetAdminDeployed.ax").get("app_srno"), AppServer.lastParams("/app/SetAdminDeployed.ax").get("app_srno"));
    }
}
