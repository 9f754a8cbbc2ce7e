package kr.co.belvano.web2app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.function.BooleanSupplier;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.AppServer;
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

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + id);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
