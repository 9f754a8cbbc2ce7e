/*
 * Tests the announcement list opened from a built app's popup. It must show only that package's
 * general announcements with their receive count, refuse an empty message, and send a new one
 * through ParseServer. The test stores three PushInfo objects, opens the list through
 * BuildChainTest's main-screen helpers, then sends from the list's dialog.
 */
package kr.co.belvano.web2app;

import static kr.co.belvano.web2app.BuildChainTest.mainWithServerApp;
import static kr.co.belvano.web2app.BuildChainTest.tapApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ParseServer;

/** Job 22: the announcements to a built app's users, from the app popup. */
public class NotificationListTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private static String row(ListView list, int position, String key) {
        // Each adapter item is a map of strings; returns the value under key at the given
        // position.
        return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
    }

    @Test
    public void theAppsAnnouncementsAreListedAndANewOneIsSent() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Appending nanoTime keeps this test's package apart from objects already stored under
        // other packages.
        String pkg = "com.example.notice" + System.nanoTime(); // Parse keeps its objects for the whole run
        ParseServer.put("PushInfo", new JSONObject().put("packageName", pkg).put("message", "Opening hours changed").put("receivedNo", 3));
        ParseServer.put("PushInfo", new JSONObject().put("packageName", pkg).put("message", "Your answer").put("userid", "user@mail.example"));
        ParseServer.put("PushInfo", new JSONObject().put("packageName", pkg + ".other").put("message", "Another app's"));
        Web2App main = mainWithServerApp("Notice Board", pkg);
        tapApp(main, 0, R.id.btAnnounce);
        NotificationList notices = startNext(main, NotificationList.class);
        ListView list = notices.findViewById(R.id.lvNotification);
        run("the announcements", () -> list.getAdapter().getCount() > 0);
        // Only one of the three matches: the one with a userid is an answer to a single user, and
        // the third belongs to another package.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Opening hours changed", row(list, 0, "message"));
        assertTrue(row(list, 0, "info"), row(list, 0, "info").endsWith("받은 사용자 3명"));

        click(notices, R.id.btnSendNotification);
        // Sending with an empty answer shows the asp_alert_message5 toast and sends nothing.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(notices.getString(R.string.asp_alert_message5), ShadowToast.getTextOfLatestToast());
        click(notices, R.id.btnSendNotification);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etAnswer)).setText("Closed on Monday");
        press(AlertDialog.BUTTON_POSITIVE);
        run("the new announcement", () -> list.getAdapter().getCount() == 2);
        assertEquals("Closed on Monday", row(list, 0, "message"));
        // The new announcement tops the list, the toast reports 0 sent, and the last PushInfo call
        // asks sendPushToPackage for this package.
        assertEquals("발송되었습니다.(0건)", ShadowToast.getTextOfLatestToast());
        JSONArray sent = ParseServer.find("PushInfo");
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        assertEquals("sendPushToPackage", last.getString("function"));
        assertEquals(pkg, last.getJSONObject("target").getString("appIdentifier"));
    }
}
