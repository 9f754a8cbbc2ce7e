/*
 * Robolectric tests of UserQuestion4App, the screen where the maker of a built app reads and
 * answers the messages of that app's users. Each test seeds ParseServer with rows in
 * PushInfo4List, PushInfo4App and _Installation. It then opens the screen either from the main
 * screen's app popup or directly with the package_name and use_market extras. Menu item 105 and
 * the message dialog are driven through the static helpers of UserQuestionTest. Results are
 * checked by counting the board's adapter rows and the PushInfo4App rows addressed to one user.
 */
package kr.co.belvano.web2app.users;

import static kr.co.belvano.web2app.users.UserQuestionTest.popupButton;
import static kr.co.belvano.web2app.users.UserQuestionTest.boardRows;
import static kr.co.belvano.web2app.users.UserQuestionTest.scrollDown;
import static kr.co.belvano.web2app.users.UserQuestionTest.send;
import static kr.co.belvano.web2app.users.UserQuestionTest.startWithServerApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.util.PushHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import standin.ParseServer;

public class UserQuestion4AppTest extends AppTestBase {

    /**
     * Registers the package with Robolectric's shadow PackageManager, setting the name on both
     * PackageInfo and its ApplicationInfo, so the code under test finds the app installed.
     */
    private static void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A message of an app user, as the built app stores it: in the conversation list and in the user's thread. */
    private static void userWrote(String pkg, String userId, String text) throws Exception {
        // The PushInfo4App row is this same JSONObject after further put calls (put returns the
        // object itself), so it carries the list fields plus receive_user_id, read_dttm and
        // sendDate.
        JSONObject row = new JSONObject().put("packageName", pkg).put("send_user_id", userId).put("send_user_nick", "nick " + userId)
                .put("send_contents", text);
        ParseServer.put("PushInfo4List", row);
        ParseServer.put("PushInfo4App", row.put("receive_user_id", "").put("read_dttm", "").put("sendDate", "20000101"));
    }

    private static void appUserDevice(String pkg, String userId) throws Exception {
        // The installationId joins package and user id, so each app-user pair gets its own device
        // row; quotaAndMissingDeviceStopTheSend leaves this row out on purpose.
        ParseServer.put("_Installation", new JSONObject().put("installationId", "device-" + pkg + userId)
                .put("appIdentifier", pkg).put("userId", userId));
    }

    private static UserQuestion4App open(String pkg, String useMarket) {
        // Parse is initialised before the activity is built; setup() then runs it through create,
        // start and resume.
        PushHelper.initParse(app());
        Intent intent = new Intent(app(), UserQuestion4App.class).putExtra("package_name", pkg).putExtra("use_market", useMarket);
        return Robolectric.buildActivity(UserQuestion4App.class, intent).setup().get();
    }

    private static int messagesTo(String pkg, String userId) throws Exception {
        JSONArray all = ParseServer.find("PushInfo4App");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            // optString gives "" for a missing field, so rows without packageName or
            // receive_user_id never count; the seeded message has receive_user_id "", so only
            // answers count.
            n += pkg.equals(o.optString("packageName")) && userId.equals(o.optString("receive_user_id")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void answersAnAppUserFromThePopup() throws Exception {
        String pkg = "com.maker.talk";
        userWrote(pkg, "reader@app.example", "Is the shop open?");
        appUserDevice(pkg, "reader@app.example");
        installed(pkg);
        Web2App main = startWithServerApp("maker@mail.example", "secret1", false, pkg);
        popupButton(main, R.id.btOne2one);
        // The One2one button broadcasts an action built from the package, here
        // "android.com.maker.talk.receiver1".
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> ("android." + pkg + ".receiver1").equals(i.getAction())));
        UserQuestion4App talk = startNext(main, UserQuestion4App.class);
        // Opened from the popup, the screen gets use_market "N".
        assertEquals("N", talk.getIntent().getStringExtra("use_market"));
        waitUntil("conversations", () -> boardRows(talk) == 1);

        ((ListView) talk.findViewById(R.id.lvList)).performItemClick(null, 0, 0);
        waitUntil("the user's thread", () -> boardRows(talk) == 1);
        // Menu item 105 opens the message dialog that send() fills and confirms.
        pickMenuItem(talk, 105);
        send("Yes, until nine");
        waitUntil("answer in the thread", () -> boardRows(talk) == 2);
        // Exactly one row is addressed to the reader: the answer just sent.
        assertEquals(1, messagesTo(pkg, "reader@app.example"));
    }

    @Test
    public void quotaAndMissingDeviceStopTheSend() throws Exception {
        String pkg = "com.maker.busy";
        userWrote(pkg, "gone@app.example", "Hello");
        for (int i = 0; i < 100; i++) {
            ParseServer.put("PushInfo4App", new JSONObject().put("packageName", pkg).put("sendDate", PushHelper.getCurrentDate())
                    .put("receive_user_id", "other@app.example"));
        }
        for (String market : new String[] {"N", "Y"}) {
            UserQuestion4App talk = open(pkg, market);
            waitUntil("conversations", () -> boardRows(talk) == 1);
            ((ListView) talk.findViewById(R.id.lvList)).performItemClick(null, 0, 0);
            pickMenuItem(talk, 105);
            send("Are you there?");
            String expected = "N".equals(market) ? app().getString(R.string.alert_max_send_question, "100")
                    : app().getString(R.string.alert_uninstall_app);
            waitUntil("refusal " + market, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
        // Neither refused send stored a message for the user.
        assertEquals(0, messagesTo(pkg, "gone@app.example"));
    }

    @Test
    public void pagesOnInTheListAndInAThread() throws Exception {
        String pkg = "com.maker.popular";
        // 25 users give 25 conversations, paged as 20 then 25.
        for (int i = 1; i <= 25; i++) {
            userWrote(pkg, "user" + i + "@app.example", "Message " + i);
        }
        // user25 gets 24 more messages, so that user's thread has 25 and also pages as 20 then 25;
        // item 0 below must be that thread for the counts to match.
        for (int i = 1; i < 25; i++) {
            ParseServer.put("PushInfo4App", new JSONObject().put("packageName", pkg).put("send_user_id", "user25@app.example")
                    .put("send_contents", "More " + i));
        }
        UserQuestion4App talk = open(pkg, "N");
        waitUntil("first page", () -> boardRows(talk) == 20);
        scrollDown(talk);
        waitUntil("second page", () -> boardRows(talk) == 25);

        ((ListView) talk.findViewById(R.id.lvList)).performItemClick(null, 0, 0);
        waitUntil("thread's first page", () -> boardRows(talk) == 20);
        scrollDown(talk);
        waitUntil("thread's second page", () -> boardRows(talk) == 25);

        // the list scrolled while a refresh is on its way shows no row that is gone
        ListView list = talk.findViewById(R.id.lvList);
        // Menu item 104 reloads the thread; the scroll right after it must not leave rows of the
        // old list, so the count settles back at the first page of 20.
        shadowOf(talk).clickMenuItem(104);
        list.scrollListBy(list.getHeight());
        waitUntil("the thread again", () -> boardRows(talk) == 20);
        // and pages on again, so that no page of it is still on its way when the test ends
        scrollDown(talk);
        waitUntil("its second page again", () -> boardRows(talk) == 25);
    }
}
