package kr.co.belvano.web2app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.AppServer;
import standin.ParseServer;
import standin.StandIns;

/** Runs each test against the stand-in servers, from the app's own launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void resetServer() {
        AppServer.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets background threads answer until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like waitUntil, but the main looper's clock moves on too, so that delayed steps run. */
    protected static void run(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Lets queued work settle for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user known to the server, with auto-login on as the settings screen stores it. */
    protected static void loggedInAs(String id, String passwd, boolean admin) {
        AppServer.addUser(id, passwd, admin);
        UserSession session = new UserSession(app());
        session.setUserId(id);
        session.setPasswd(passwd);
        session.setAutoLogin("Y");
    }

    /** Starts the launcher past the first-run help (which has its own test). */
    protected static Web2App startMain() {
        WebAppUtils.markVersionChecked(app());
        Web2App main = Robolectric.buildActivity(Web2App.class).setup().get();
        settle(300);
        return main;
    }

    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        settle(200);
        return controller.get();
    }

    /** Submits a query in the action bar's SearchView, as the user does. */
    protected static void submitSearch(Activity screen, String query) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            fail("view " + id + " is missing or not shown");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the action bar, which stands for the title bar's buttons from Jelly Bean on. */
    protected static void pickMenuItem(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("an alert is showing", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The message of the alert shown last. */
    protected static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Presses a button of the alert shown last; returns that alert. */
    protected static AlertDialog press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        dialog.getButton(which).performClick();
        settle(0);
        return dialog;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first column of every row the query finds, as the app stored them, joined by " | ". */
    protected static String rows(String sql, Object... args) {
        Web2AppDatabase db = new Web2AppDatabase(app()).open();
        Cursor c = db.rawQuery(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
            out.append(i > 0 ? " | " : "").append(c.getString(0));
        }
        c.close();
        db.close();
        return out.toString();
    }

    protected static int count(String sql, Object... args) {
        return Integer.parseInt(rows(sql, args));
    }

    /** Writes test data into the app's database, the values as ? arguments. */
    protected static void execSql(String sql, Object... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("Web2App.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL(sql, args);
        }
    }

    /** A POST to the app-server stand-in as the app sends it; the JSON answer. */
    protected static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.server_url_1) + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An app the user saved to the server (transAppInfo2), with the tables given as name and JSON; its server app_srno. */
    protected static String serverApp(String id, String pw, String name, String eng, String date, String... tables) throws Exception {
        String[] kv = {"user_id", id, "user_passwd", WebAppUtils.md5Hex(pw), "class_code", WebAppUtils.getNickname(app()),
                "app", new JSONObject().put("app_name", name).put("app_eng_name", eng).put("app_create_date", date).toString()};
        String[] all = Arrays.copyOf(kv, kv.length + tables.length);
        System.arraycopy(tables, 0, all, kv.length, tables.length);
        return post("/app/transAppInfo2.ax", all).getString("app_srno");
    }

    /** A paid in-app order of the item for the app, as the purchase dialog records it. */
    protected static void pay(String id, String pw, String appSrno, String item) throws Exception {
        String md5 = WebAppUtils.md5Hex(pw);
        String order = post("/app/loginCheckV2.ax", "user_id", id, "user_passwd", md5, "app_srno", appSrno, "item_code", item)
                .getString("inapp_srno");
        post("/app/saveInAppOrderV2.ax", "user_id", id, "user_passwd", md5, "inapp_srno", order, "purchase_data",
                new JSONObject().put("productId", item).put("purchaseState", 0).put("orderId", "T1." + order).toString());
    }

    /** A number of an object that the Parse stand-in keeps, or -1 when there is no such object. */
    protected static int parseNumber(String className, String objectId, String field) {
        try {
            JSONArray all = ParseServer.find(className);
            for (int i = 0; i < all.length(); i++) {
                if (objectId.equals(all.getJSONObject(i).getString("objectId"))) {
                    return all.getJSONObject(i).getInt(field);
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
