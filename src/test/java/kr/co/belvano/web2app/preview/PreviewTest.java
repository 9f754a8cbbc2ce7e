/*
 * Tests previewing a draft app from the main screen in IbWebViewer. openPreview creates a draft,
 * writes its name, menu type, one page with a text paragraph and a video paragraph, and its menu
 * rows directly into the database, then goes through the list popup to Splash and on to the
 * viewer. The tests check what the viewer loads and how it handles menu buttons, options, bridge
 * calls, downloads, file picking, long presses and app links. webView, shownUrl, shownText, find,
 * button and bridgeCall are also used by YoutubeTest. splashIntent is static and is overwritten by
 * every openPreview call, so it always holds the intent of the preview opened last.
 */
package kr.co.belvano.web2app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PreviewTest extends AppTestBase {

    /**
     * From the main screen: a new draft (the first-app button), given a name, a line menu and the menus and page the
     * editors would store, is listed again when the wizard returns and previewed from its popup: Splash → IbWebViewer.
     * Each extra menu is "icon!!name!!url!!page".
     */
    public static IbWebViewer openPreview(String... extraMenus) throws IOException {
        // A device's external storage lies under /storage, which is how the viewer tells its own pages from web links.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd").resolve("storage/emulated/0"));
        Web2App main = startMain();
        click(main, R.id.ivFirstApp);
        // Taking the wizard's intent gives the new draft's app_srno, which every following
        // statement uses as its key.
        Intent wizard = shadowOf(main).getNextStartedActivity();
        long srno = wizard.getLongExtra("app_srno", 0);
        execSql("Update App Set app_name = 'Cafe Preview' Where app_srno = ?", srno);
        execSql("Update App_Setup Set setup_value = 'line_bottom' Where app_srno = ? and setup_name = 'MENU_TYPE'", srno);
        // The page's file name is the path WebAppUtils computes for this app and page 1; the first
        // test expects the viewer to load exactly that path as a file URL.
        execSql("Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values (1, ?, 'Welcome', ?)",
                srno, WebAppUtils.getHtmlFilePath(app(), srno, 1));
        // The first paragraph carries the text the first test looks for; the second carries the
        // video id that YoutubeTest expects the player to open.
        execSql("Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (1, 1, ?, 1, 1)", srno);
        execSql("Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order)"
                + " values (1, 1, 1, ?, 'Data', '1', 'Fresh coffee every day', 1)", srno);
        execSql("Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (2, 1, ?, 3, 2)", srno);
        execSql("Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order)"
                + " values (1, 2, 1, ?, 'YoutubeId', '1', 'Xk3v9QmZ1aA', 1)", srno);
        // Menus go in through the database helper after the raw SQL, and the helper is closed
        // before the wizard result triggers the list reload that reads them.
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        // Ordered before the draft's built-in menus (talk, publisher, finish), so the page opens first.
        db.insertContentsSetting(10, srno, 2, "Menu", "!!Welcome!!!!1", -10, 0);
        for (int i = 0; i < extraMenus.length; i++) {
            // Extra menus take ids 11, 12 and so on and orders -9, -8 and so on, so with two
            // extras they sort right after Welcome at -10.
            db.insertContentsSetting(11 + i, srno, 2, "Menu", extraMenus[i], -9 + i, 0);
        }
        db.close();
        // Returning OK from the wizard makes the main screen reload its list; idling 300 ms lets
        // the posted reload start before the list is polled.
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = main.findViewById(R.id.lvList);
        waitUntil("the app listed", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btPreview).performClick();
        // Peeked, so the nested startNext below can still start Splash from it, and it is kept for
        // the splash test to build a second Splash.
        splashIntent = shadowOf(main).peekNextStartedActivity();
        // Splash is started from the main screen first, and the viewer is then started from the
        // activity Splash launched.
        return startNext(startNext(main, Splash.class), IbWebViewer.class);
    }

    /** The intent the main screen's preview button started Splash with. */
    static Intent splashIntent;

    public static Html5WebView webView(Activity viewer) {
        // The first Html5WebView found in the window's view tree; get(0) throws if the viewer has
        // none.
        return find(viewer.getWindow().getDecorView(), Html5WebView.class, null).get(0);
    }

    static String shownUrl(Activity viewer) {
        return shadowOf(webView(viewer)).getLastLoadedUrl();
    }

    public static String shownText(Activity viewer) throws IOException {
        // Reads the loaded page from disk through the path of its URL, so call it only after a
        // local file page was loaded.
        return new String(Files.readAllBytes(Paths.get(Uri.parse(shownUrl(viewer)).getPath())), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first search that stops at a match and does not look inside it; pass null to start a
     * new list, and the recursion adds to that same list.
     */
    public static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        found = found == null ? new ArrayList<T>() : found;
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static Button button(Activity viewer, String text) {
        for (Button b : find(viewer.getWindow().getDecorView(), Button.class, null)) {
            // Exact text match; the first button in tree order wins, and a missing label fails the
            // test.
            if (text.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no menu button " + text);
    }

    public static Object bridgeCall(Object target, String method, Class<?> type, Object arg) throws Exception {
        // getMethod needs the exact parameter type and finds only public methods; setAccessible
        // lets the call go through even when the bridge's class is not public.
        Method m = target.getClass().getMethod(method, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    @Test
    public void previewShowsGeneratedPageMenusIntroAndOptions() throws Exception {
        IbWebViewer viewer = openPreview();

        String page = WebAppUtils.getHtmlFilePath(app(), viewer.getIntent().getLongExtra("app_srno", 0), 1);
        assertEquals("file://" + page, shownUrl(viewer));
        assertTrue(shownText(viewer).contains("Fresh coffee every day"));

        // The publisher button loads a generated _intro.html page that contains the publisher hint
        // text.
        button(viewer, viewer.getString(R.string.ibwebviewer_alert_publisher)).performClick();
        assertTrue(shownUrl(viewer), shownUrl(viewer).endsWith("_intro.html"));
        assertTrue(shownText(viewer).contains(viewer.getString(R.string.publisher_hint)));

        shadowOf(viewer).clickMenuItem(R.id.option_home);
        assertEquals("file://" + page, shownUrl(viewer));
        // The finish option first asks in a dialog, which needs an idle loop before it shows; in
        // that dialog the negative button closes the viewer with RESULT_OK.
        shadowOf(viewer).clickMenuItem(R.id.option_finish);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void splashShowsTheTitleForThreeSecondsUnlessLeft() throws Exception {
        IbWebViewer viewer = openPreview();
        Web2AppDatabase db = new Web2AppDatabase(app());
        db.open();
        // Turned on for every app after the preview is open, so only the second Splash built below
        // shows the title.
        db.execSql("Update App_Setup Set setup_value = 'Y' Where setup_name = 'SPLASH_USE'");
        db.close();

        Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        TextView title = splash.findViewById(R.id.tvTitle);
        assertEquals("Cafe Preview", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // 2900 ms starts nothing; another 200 ms (3100 in all) passes the three-second delay and
        // the viewer is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(IbWebViewer.class.getName(), opened.getComponent().getClassName());
        assertEquals(viewer.getIntent().getLongExtra("app_srno", 0), opened.getLongExtra("app_srno", -1));
        // The viewer is told to open the app's local pages by is_local "Y".
        assertEquals("Y", opened.getStringExtra("is_local"));

        Splash left = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        // Back pressed before the delay ends finishes Splash, and nothing starts even after 3.5 s,
        // so leaving also cancels the pending start.
        left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(left.isFinishing());
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void menusOpenLinksMissingPagesAndActions() throws Exception {
        // Blog has a web address and no page; Gone points to page 7, which does not exist.
        IbWebViewer viewer = openPreview("!!Blog!!blog.cafe.example!!", "!!Gone!!!!7");

        button(viewer, "Blog").performClick();
        assertEquals("http://blog.cafe.example", shownUrl(viewer));
        button(viewer, "Gone").performClick();
        // A menu whose page is missing loads a generated local _empty.html that shows the no-page
        // message.
        assertTrue(shownUrl(viewer), shownUrl(viewer).startsWith("file:///") && shownUrl(viewer).endsWith("_empty.html"));
        assertTrue(shownText(viewer).contains(viewer.getString(R.string.alert_no_page_data)));
        button(viewer, viewer.getString(R.string.menu_talk_with_admin)).performClick();
        // In a preview, talking to the admin only shows a toast.
        assertEquals(viewer.getString(R.string.ibwebviewer_alert_message10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeOpensMapAndAnswersMessages() throws Exception {
        IbWebViewer viewer = openPreview();
        Object bridge = shadowOf(webView(viewer)).getJavascriptInterface("android");

        bridgeCall(bridge, "openGoogleMap", String.class, "Seoul");
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The place is passed as the q parameter of the map URL.
        assertEquals("http://maps.google.com/?q=Seoul", map.getDataString());

        bridgeCall(bridge, "sendMessage2Admin", String.class, "hello");
        shadowOf(Looper.getMainLooper()).idle();
        // Sending a message from the page gives the same preview toast as the talk menu button.
        assertEquals(viewer.getString(R.string.ibwebviewer_alert_message10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsKeepTheFileNameAndPickedFilesReachThePage() throws Exception {
        IbWebViewer viewer = openPreview();
        Html5WebView web = webView(viewer);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);

        // Content-Disposition supplies the name, and everything after the file name's semicolon is
        // dropped, giving menu.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart("http://cafe.example/files/get?id=3", "UA",
                "attachment; filename=menu.pdf; size=120", "application/pdf", 120);
        // With no header, the last segment of the address is the name.
        shadowOf(web).getDownloadListener().onDownloadStart("http://cafe.example/files/price.pdf", "UA", "", "application/pdf", 80);
        // A name given with its folder or in quotes is saved by its name in Downloads; an address without a name gets one.
        shadowOf(web).getDownloadListener().onDownloadStart("http://cafe.example/files/get?id=4", "UA",
                "attachment; filename=\"2024/menu.pdf\"", "application/pdf", 120);
        // Neither the address nor a header gives a name, so it is saved as downloadfile, with .pdf
        // coming from the content type.
        shadowOf(web).getDownloadListener().onDownloadStart("http://cafe.example/?id=5", "UA", "", "application/pdf", 80);
        assertEquals(4, shadowOf(downloads).getRequestCount());
        assertEquals("menu.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
        assertEquals("price.pdf", shadowOf(shadowOf(downloads).getRequest(1)).getTitle().toString());
        // A quoted name with a folder is stored under the same destination as the plain menu.pdf.
        assertEquals(shadowOf(shadowOf(downloads).getRequest(0)).getDestination(), shadowOf(shadowOf(downloads).getRequest(2)).getDestination());
        assertEquals("downloadfile.pdf", shadowOf(shadowOf(downloads).getRequest(3)).getTitle().toString());

        List<Uri[]> picked = new ArrayList<>();
        // Records every delivery to the page, including a null one.
        ValueCallback<Uri[]> page = picked::add;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web, page, null));
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked item reaches the page as a one-element array holding its URI.
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        chrome.onShowFileChooser(web, page, null);
        // A cancelled pick still answers the page, with null.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertEquals("content://media/external/images/media/5", picked.get(0)[0].toString());
        assertNull(picked.get(1));
    }

    @Test
    public void longPressedWebImagesDownloadAndInlineOnesDoNot() throws Exception {
        IbWebViewer viewer = openPreview();
        Html5WebView web = webView(viewer);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="));
        // An inline data: image is not handled, so the long press falls through.
        assertFalse(longPress.onLongClick(web));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://cafe.example/?img=3"));
        // A web image is handled and asks before downloading; the positive button starts one
        // download, named downloadfile.bin because neither the address nor a type gives a name.
        assertTrue(longPress.onLongClick(web));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("downloadfile.bin", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
    }

    @Test
    public void appLinksOpenTheirApps() throws Exception {
        IbWebViewer viewer = openPreview();
        Html5WebView web = webView(viewer);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end";

        assertTrue(client.shouldOverrideUrlLoading(web, scan));
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals("zxing://scan/", opened.getDataString());
        assertEquals("com.google.zxing.client.android", opened.getPackage());

        // The messenger's link opens the messenger; without it, its intent form leads to its store page.
        assertTrue(client.shouldOverrideUrlLoading(web, "kakaolink://send?msg=hi"));
        // A custom-scheme link is opened as it is.
        assertEquals("kakaolink://send?msg=hi", shadowOf(viewer).getNextStartedActivity().getDataString());
        // From here on, starting an intent that no activity can handle fails, so links to apps
        // that are not installed take their fallback.
        shadowOf(viewer.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "Store"));
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // The messenger cannot be resolved, so its package's store page is opened instead; that
        // page resolves because a store activity was registered for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:kakaolink://send?msg=hi#Intent;package=com.kakao.talk;end"));
        assertEquals(store.getDataString(), shadowOf(viewer).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, scan));
        // With no scan app and no store page to resolve, nothing is started, but the link is still
        // reported as handled.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
