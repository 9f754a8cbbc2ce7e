/*
 * Opens the launcher's gallery screen, ApkList, and checks its listing, paging, sorting and
 * search, installs from AppServer or from a Parse file, download counting, and the administrator's
 * deployment ban. The title ends with the app count in brackets; each test's count is the four
 * apps AppServer starts with plus those the test adds, so 1 added gives 5 and 31 added give 35.
 * Installs are confirmed through the alert and finish when the gallery starts the installer
 * intent.
 */
package kr.co.belvano.web2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import kr.co.belvano.web2app.users.UserSession;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;
import standin.ParseServer;

public class GalleryTest extends AppTestBase {

    /** The main screen's gallery icon opens the gallery; waits for its first page. */
    private static ApkList openGallery(int apps) {
        Web2App main = startMain();
        // The icon is hidden until the launcher has its best apps, so clicking earlier would fail.
        waitUntil("the gallery icon, shown with the best apps", () -> main.findViewById(R.id.ivApkList).isShown());
        click(main, R.id.ivApkList);
        ApkList gallery = startNext(main, ApkList.class);
        waitUntil(apps + " apps listed", () -> String.valueOf(gallery.getActionBar().getTitle()).endsWith("(" + apps + ")"));
        return gallery;
    }

    /** The app view at the index of the gallery's list (three to a row), laid out. */
    private static View app(ApkList gallery, int index) {
        // Rows hold three apps each: index 4 is row 1, slot 4 % 3 = 1, layoutBestApp2.
        ListView list = gallery.findViewById(R.id.lvList);
        // Selecting the row lays it out; getChildAt counts from the first visible row, hence the
        // subtraction.
        list.setSelection(index / 3);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(index / 3 - list.getFirstVisiblePosition());
        return row.findViewById(new int[] {R.id.layoutBestApp1, R.id.layoutBestApp2, R.id.layoutBestApp3}[index % 3]);
    }

    private static String name(ApkList gallery, int index) {
        View app = app(gallery, index);
        return ((TextView) app.findViewById(new int[] {R.id.tvAppName1, R.id.tvAppName2, R.id.tvAppName3}[index % 3])).getText().toString();
    }

    /** Confirms the install of the app at index; returns the installer's intent once the APK is saved. */
    private static Intent install(ApkList gallery, int index) {
        app(gallery, index).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The install ends with the saved APK, so the wait polls for the started installer without
        // taking it.
        run("the installer", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        return shadowOf(gallery).getNextStartedActivity();
    }

    private static String sent(String path, String key) {
        Map<String, String> params = AppServer.lastParams(path);
        // Null when the path was never requested in this test.
        return params == null ? null : params.get(key);
    }

    @Test
    public void galleryListsNewestFirstAndInstallsFromTheServer() {
        long srno = AppServer.addDeployedApp("Garden Diary", "com.standin.gardendiary", false);
        ApkList gallery = openGallery(5);
        assertEquals("Garden Diary", name(gallery, 0));
        // Newest first: the app just added is first and Cafe Menu, one of the four initial apps,
        // is fifth.
        assertEquals("Cafe Menu", name(gallery, 4));
        assertFalse("only the administrator bans apps", app(gallery, 0).isLongClickable());

        Intent installer = install(gallery, 0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        assertTrue(apk.getName(), apk.getName().startsWith("com.standin.gardendiary") && apk.length() > 0);
        run("the download counted", () -> String.valueOf(srno).equals(sent("/app/AddDownloadCount.ax", "app_srno")));

        // A search right after the confirmation replaces the list; the confirmed app is still the one installed.
        app(gallery, 4).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        submitSearch(gallery, "travel");
        waitUntil("one app found", () -> ((ListView) gallery.findViewById(R.id.lvList)).getCount() == 1);
        run("the installer", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        String cafe = shadowOf(gallery).getNextStartedActivity().getData().getLastPathSegment();
        assertTrue(cafe, cafe.startsWith("com.standin.cafemenu"));
    }

    @Test
    public void pagesSortsByDownloadsAndSearches() {
        for (int i = 1; i <= 31; i++) {
            AppServer.addDeployedApp("Shop " + i, "com.standin.shop" + i, false);
        }
        ApkList gallery = openGallery(35);
        ListView list = gallery.findViewById(R.id.lvList);
        // 35 apps at 30 a page make ten rows of three; scrolling to row 9 loads the other five,
        // two rows more, twelve in all.
        assertEquals("30 apps a page, three a row", 10, list.getCount());
        list.setSelection(9);
        waitUntil("the second page", () -> list.getCount() == 12);
        assertEquals("Cafe Menu", name(gallery, 34));

        // Menu item 105 reorders the list, which the wait shows by Cafe Menu coming first.
        pickMenuItem(gallery, 105);
        waitUntil("the list by downloads", () -> list.getAdapter().getCount() > 0 && "Cafe Menu".equals(name(gallery, 0)));
        assertEquals("Recipe Book", name(gallery, 1));
        list.setSelection(9);
        waitUntil("its second page", () -> list.getCount() == 12);

        submitSearch(gallery, "travel");
        waitUntil("one app found", () -> list.getCount() == 1 && "Travel Notes".equals(name(gallery, 0)));
        submitSearch(gallery, "no such app");
        // The wait sees the keyword sent; settle then lets the empty answer replace the list.
        waitUntil("the search sent", () -> "no such app".equals(sent("/app/listDeployedApp.ax", "keyword")));
        settle(300);
        assertEquals("nothing found", 0, list.getCount());
    }

    @Test
    public void appKeptOnParseIsInstalledFromItsApkFileOrReportedMissing() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        long srno = AppServer.addDeployedApp("Parse Garden", "com.standin.parsegarden", false);
        JSONObject apk = ParseServer.putFile("parsegarden.apk", "PK parse garden".getBytes(StandardCharsets.UTF_8));
        String parseId = ParseServer.put("Web2app", new JSONObject().put("apkFile", apk).put("apkBestCount", 0));
        AppServer.setParseId(srno, parseId);
        // An unknown objectId: newest first, so this app is at index 0 and gets the Parse error
        // toast, while Parse Garden at index 1 installs.
        AppServer.setParseId(AppServer.addDeployedApp("Parse Orchard", "com.standin.parseorchard", false), "gone0000");

        ApkList gallery = openGallery(6);
        app(gallery, 0).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        run("the missing APK reported", () -> "ParseQuery Error !!!".equals(ShadowToast.getTextOfLatestToast()));

        Intent installer = install(gallery, 1);
        // The installed file holds the exact bytes stored in Parse, not a file from AppServer.
        assertEquals("PK parse garden", new String(Files.readAllBytes(Paths.get(installer.getData().getPath())), StandardCharsets.UTF_8));
        run("the download counted", () -> String.valueOf(srno).equals(sent("/app/AddDownloadCount.ax", "app_srno")));
        // The Parse object's apkBestCount goes from 0 to 1 after the install.
        waitUntil("the Parse count raised", () -> parseNumber("Web2app", parseId, "apkBestCount") == 1);
    }

    @Test
    public void administratorSwitchesAnAppsDeploymentBan() {
        long srno = AppServer.addDeployedApp("Garden Diary", "com.standin.gardendiary", false);
        loggedInAs("admin@cafe.example", "secret1", true);
        Web2App main = startMain();
        waitUntil("the administrator logged in", () -> "Y".equals(new UserSession(app()).getIsAdmin()));
        click(main, R.id.ivApkList);
        ApkList gallery = startNext(main, ApkList.class);
        waitUntil("the list", () -> String.valueOf(gallery.getActionBar().getTitle()).endsWith("(5)"));

        // Only for the administrator is the app long-clickable; confirming sends SetAdminDeployed
        // with the app's srno, and the server's answer appears as a toast.
        app(gallery, 0).performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        run("the ban switched", () -> String.valueOf(srno).equals(sent("/app/SetAdminDeployed.ax", "app_srno")));
        waitUntil("the answer", () -> "처리 되었습니다. !!!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
