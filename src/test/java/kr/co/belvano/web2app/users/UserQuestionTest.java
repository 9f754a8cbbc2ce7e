/*
 * Robolectric tests of UserQuestion, the board where app makers send questions to the
 * administrator and the administrator answers each user's thread. AppServer records every request
 * path and the last parameters per path, and pushes show up as PushInfo rows in ParseServer tagged
 * with the cloud function. The static helpers here log in, open the app popup, fill the message
 * dialog, count and scroll list rows. UserQuestion4AppTest reuses them, so their behaviour is
 * shared by both test classes. Most checks wait with waitUntil, because list loads and sends
 * finish asynchronously.
 */
package kr.co.belvano.web2app.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import java.util.Collections;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;
import standin.ParseServer;

public class UserQuestionTest extends AppTestBase {

    /**
     * After the admin answers in adminOpensAUsersThreadAndAnswers, the third row of the thread
     * list must not belong to this address.
     */
    static final String ADMIN_BOX = "admin@service.example";

    /** Logs the user in at start, with one app of his on the server (as transAppInfo2 saved it); returns the main screen. */
    static Web2App startWithServerApp(String id, String pw, boolean admin, String engName) throws Exception {
        // Stores the login, puts one app of the user on the server under engName, then starts the
        // main screen.
        loggedInAs(id, pw, admin);
        serverApp(id, pw, "My app", engName, "");
        Web2App main = startMain();
        ListView list = main.findViewById(R.id.lvList);
        // Waits for both the one app row and the session's login flag, so later taps do not race
        // the start-up login.
        waitUntil("the user's app", () -> list.getAdapter().getCount() == 1 && "Y".equals(new UserSession(app()).getIsLogin()));
        return main;
    }

    /** Taps the first app of the main list and presses a button of the popup it opens. */
    static void popupButton(Web2App main, int button) {
        ListView list = main.findViewById(R.id.lvList);
        // A real row view from the adapter is passed to the click, since the item handler may read
        // it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        // Idling the main looper runs whatever the button posted, such as starting the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ask(String id, String pw, String text) throws Exception {
        // Seeds a question straight through the server endpoint, with the password sent as its
        // md5Hex.
        post("/app/saveUserMessage.ax", "user_id", id, "user_passwd", WebAppUtils.md5Hex(pw), "send_contents", text);
    }

    /** Writes text into the message dialog shown last and presses OK. */
    static void send(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAnswer)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's OK work has been posted through before the caller
        // waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The administrator's board, opened from the main screen once the admin login at start is done. */
    private static UserQuestion adminBoard() {
        // The board is built only after the session reports admin, since the admin board lists
        // through listAdminUserMessage.ax instead of the user list.
        loggedInAs("admin1@mail.example", "adminpw", true);
        Web2App main = startMain();
        waitUntil("admin login", () -> "Y".equals(new UserSession(app()).getIsAdmin()));
        return Robolectric.buildActivity(UserQuestion.class, new Intent(main, UserQuestion.class)).setup().get();
    }

    static int boardRows(Activity board) {
        return ((ListView) board.findViewById(R.id.lvList)).getAdapter().getCount();
    }

    /** Scrolls the board's list to its last row, as the user does to read on. */
    static void scrollDown(Activity board) {
        ListView list = board.findViewById(R.id.lvList);
        // Selecting the last row makes the list scroll to its end; idling lets the scroll
        // callbacks run, which is what loads the next page.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many pushes the Parse stand-in recorded for the cloud function. */
    static int pushes(String function) {
        // JSON errors are rethrown as AssertionError, so callers, waitUntil conditions included,
        // need not handle checked exceptions.
        try {
            JSONArray all = ParseServer.find("PushInfo");
            int n = 0;
            for (int i = 0; i < all.length(); i++) {
                n += function.equals(all.getJSONObject(i).optString("function")) ? 1 : 0;
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void asksFromTheAppPopup() throws Exception {
        Web2App main = startWithServerApp("maker@mail.example", "secret1", false, "com.maker.qna");
        popupButton(main, R.id.btRequest);
        UserQuestion board = startNext(main, UserQuestion.class);
        // Opening the board asks the server for the logged-in user's own messages, which are none
        // yet.
        waitUntil("list", () -> AppServer.requests().contains("/app/listUserMessage.ax"));
        assertEquals("maker@mail.example", AppServer.lastParams("/app/listUserMessage.ax").get("send_user_id"));
        assertEquals(0, boardRows(board));
        // The count before sending is kept, so earlier pushes in the same run do not affect the
        // check.
        int before = pushes("sendPushToAdmin");
        pickMenuItem(board, 105);
        send("Hello\nadmin");
        waitUntil("question shown", () -> boardRows(board) == 1);
        // The newline is sent as "<br>".
        assertEquals("Hello<br>admin", AppServer.lastParams("/app/saveUserMessage.ax").get("send_contents"));
        assertEquals(app().getString(R.string.asp_alert_message3), ShadowToast.getTextOfLatestToast());
        waitUntil("push to admin", () -> pushes("sendPushToAdmin") == before + 1);
    }

    @Test
    public void pagesOnAndRefusesAnEmptyQuestion() throws Exception {
        loggedInAs("maker@mail.example", "secret1", false);
        for (int i = 1; i <= 12; i++) {
            // 12 questions make a first page of 10 and a second page of 2.
            ask("maker@mail.example", "secret1", "Question " + i);
        }
        Web2App main = startMain();
        UserQuestion board = Robolectric.buildActivity(UserQuestion.class, new Intent(main, UserQuestion.class)).setup().get();
        waitUntil("first page", () -> boardRows(board) == 10);
        scrollDown(board);
        waitUntil("second page", () -> boardRows(board) == 12);
        // The second load asked for page 2.
        assertEquals("2", AppServer.lastParams("/app/listUserMessage.ax").get("current_page"));

        int sent = Collections.frequency(AppServer.requests(), "/app/saveUserMessage.ax");
        pickMenuItem(board, 105);
        // An empty question shows a toast and reaches no server; settle(100) gives a stray request
        // time to appear before the count is compared.
        send("");
        assertEquals(app().getString(R.string.asp_alert_message4), ShadowToast.getTextOfLatestToast());
        settle(100);
        assertEquals(sent, Collections.frequency(AppServer.requests(), "/app/saveUserMessage.ax"));

        pickMenuItem(board, 105);
        send("Question 13");
        // After a send the board reloads from the first page, so it shows 10 rows, not 13.
        waitUntil("first page after sending", () -> boardRows(board) == 10);
        scrollDown(board);
        waitUntil("second page again", () -> boardRows(board) == 13);
    }

    @Test
    public void adminOpensAUsersThreadAndAnswers() throws Exception {
        AppServer.addUser("first@mail.example", "secret1", false);
        AppServer.addUser("second@mail.example", "secret2", false);
        ask("first@mail.example", "secret1", "From the first");
        ask("second@mail.example", "secret2", "From the second");
        UserQuestion board = adminBoard();
        waitUntil("all threads", () -> boardRows(board) == 2);
        assertTrue(AppServer.requests().contains("/app/listAdminUserMessage.ax"));

        ListView list = board.findViewById(R.id.lvList);
        int second = ((UserQuestion.QuestionRow) list.getAdapter().getItem(0)).values[0].equals("second@mail.example") ? 0 : 1;
        list.performItemClick(null, second, second);
        waitUntil("one thread", () -> boardRows(board) == 1);
        // Clicking a thread lists that user's messages by send_user_id.
        assertEquals("second@mail.example", AppServer.lastParams("/app/listUserMessage.ax").get("send_user_id"));

        int before = pushes("sendPushToPackageUser");
        shadowOf(board).clickMenuItem(105);
        send("The answer");
        waitUntil("answer shown", () -> boardRows(board) == 2);
        // The admin's answer is addressed to the user whose thread is open and triggers the push
        // to that package's user.
        assertEquals("second@mail.example", AppServer.lastParams("/app/saveAdminUserMessage.ax").get("receive_user_id"));
        waitUntil("push to the user", () -> pushes("sendPushToPackageUser") == before + 1);

        // Menu item 106 returns to the list of all threads, which now has 3 rows.
        shadowOf(board).clickMenuItem(106);
        waitUntil("all threads again", () -> boardRows(board) == 3);
        assertFalse(ADMIN_BOX.equals(((UserQuestion.QuestionRow) list.getAdapter().getItem(2)).values[0]));
    }

    @Test
    public void adminScrollsWhileAThreadLoads() throws Exception {
        for (int i = 1; i <= 10; i++) {
            AppServer.addUser("user" + i + "@mail.example", "secret1", false);
            ask("user" + i + "@mail.example", "secret1", "Question " + i);
        }
        UserQuestion board = adminBoard();
        waitUntil("all threads", () -> boardRows(board) == 10);
        ListView list = board.findViewById(R.id.lvList);
        list.performItemClick(null, 0, 0);
        // The scroll comes while the thread is still loading, and the board must end with only
        // that thread's one row.
        list.scrollListBy(list.getHeight());
        waitUntil("one thread", () -> boardRows(board) == 1);
    }
}
