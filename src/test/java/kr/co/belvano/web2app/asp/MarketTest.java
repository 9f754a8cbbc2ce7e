/*
 * Drives the launcher's market registration and market update screens through Robolectric against
 * AppServer, and checks what each screen shows before and after a purchase. Both tests tap a
 * button on the first app row and open the started activity from the captured intent. They hand
 * the paid result back with receiveResult, the way the system would. The registration test keeps
 * the launcher's request intent so it can reopen the screen and read the stored period back. The
 * update test pays for a registration first through AspRegOptionsTest.pay, so the update button is
 * enabled.
 */
package kr.co.belvano.web2app.asp;

import static kr.co.belvano.web2app.BuildChainTest.PASSWD;
import static kr.co.belvano.web2app.BuildChainTest.USER;
import static kr.co.belvano.web2app.BuildChainTest.listed;
import static kr.co.belvano.web2app.BuildChainTest.mainWithServerApp;
import static kr.co.belvano.web2app.BuildChainTest.builtServerApp;
import static kr.co.belvano.web2app.BuildChainTest.tapApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.billing.AspRegOptionsTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

/** Jobs 23 and 24: market registration and market update requests, from the app popup. */
public class MarketTest extends AppTestBase {

    /**
     * Builds and sets up the activity, then waits until its root layout turns visible, which
     * happens once the server's status has loaded; asserting earlier would read the layout's
     * initial texts.
     */
    private static <T extends Activity> T open(Class<T> type, Intent request) {
        T screen = Robolectric.buildActivity(type, request).setup().get();
        run("the status from the server", () -> screen.findViewById(R.id.layoutAll).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Reads the label at index from the request_status array, so assertions follow the resources
     * rather than fixed wording; in these tests index 0 is the state before payment and 1 the
     * state after it.
     */
    private static String status(int index) {
        return app().getResources().getStringArray(R.array.request_status)[index];
    }

    @Test
    public void marketRegistrationShowsItsStatusAndPriceThenPays() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        tapApp(main, 0, R.id.btMarket);
        // The for-result record keeps the exact intent the launcher started, which is needed later
        // to deliver the registration's result back against that request.
        IntentForResult fromMain = shadowOf(main).getNextStartedActivityForResult();
        MarketReg reg = open(MarketReg.class, fromMain.intent);
        assertEquals(main.getString(R.string.asp_not_reg), text(reg, R.id.tvEndDate));
        assertEquals(status(0), text(reg, R.id.tvStatus));
        assertEquals("150,000", text(reg, R.id.tvCost));

        click(reg, R.id.btnPay);
        IntentForResult pay = shadowOf(reg).getNextStartedActivityForResult();
        // The pay button starts the purchase dialog with this request's sku in its pay_option
        // extra.
        assertEquals("am_wa_06", pay.intent.getStringExtra("pay_option"));
        // pay runs the whole purchase dialog for that intent and returns its OK result, which is
        // then delivered to the registration screen as the dialog's answer.
        shadowOf(reg).receiveResult(pay.intent, Activity.RESULT_OK, AspRegOptionsTest.pay(pay.intent, "am_wa_06"));
        // Expected end date is today plus 180 days: 180L * 86400000 ms = 15,552,000,000 ms; the
        // long literal keeps the product from overflowing int.
        String endDate = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 180L * 86400000));
        assertEquals(endDate, text(reg, R.id.tvEndDate));
        assertEquals(status(1), text(reg, R.id.tvStatus));
        // Once paid, the same button carries the additional-payment label.
        assertEquals(main.getString(R.string.asp_add_pay), text(reg, R.id.btnPay));

        // back in the launcher the app is on the market, which opens its update button; the server keeps the period
        pickMenuItem(reg, android.R.id.home);
        // Robolectric does not pass a finished activity's result on by itself, so the
        // registration's code and intent are handed to the launcher against the original request.
        shadowOf(main).receiveResult(fromMain.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        // Lets the launcher's queued work run so its list is refreshed before the row is tapped
        // again.
        settle(0);
        assertTrue(tapApp(main, 0, R.id.btUpdate).isEnabled());
        // Reopening with the same request reads the period from the server, so the date must match
        // the one shown right after paying.
        assertEquals(endDate, text(open(MarketReg.class, fromMain.intent), R.id.tvEndDate));
    }

    @Test
    public void marketUpdateRequestIsWrittenPaidAndSaved() throws Exception {
        loggedInAs(USER, PASSWD, false);
        String srno = builtServerApp("Travel Log", "com.example.travellog");
        // a market registration paid earlier, as the purchase dialog orders it
        pay(USER, PASSWD, srno, "am_wa_06");
        // This launcher is started after the login and the payment, so its list already reflects
        // the paid registration.
        Web2App main = startMain();
        run("the server app", () -> listed(main) == 1);

        // tapApp returns the tapped button, which must already be enabled because the registration
        // was paid.
        assertTrue(tapApp(main, 0, R.id.btUpdate).isEnabled());
        IntentForResult fromMain = shadowOf(main).getNextStartedActivityForResult();
        MarketUpdate update = open(MarketUpdate.class, fromMain.intent);
        assertEquals(status(0), text(update, R.id.tvStatus));
        assertEquals("30,000", text(update, R.id.tvCost));
        // Before any request exists, the contents form is shown.
        assertEquals(View.VISIBLE, update.findViewById(R.id.layoutContents).getVisibility());

        // Clearing the queue makes the null check below see only what the pay button would start.
        shadowOf(update).clearNextStartedActivities();
        click(update, R.id.btnPay);
        // With empty contents nothing is started; a toast asks for the update text instead.
        assertNull(shadowOf(update).getNextStartedActivity());
        assertEquals("업데이트 내용을 입력해 주세요", ShadowToast.getTextOfLatestToast());
        ((EditText) update.findViewById(R.id.etContents)).setText("New photos for the menu page");
        ((Spinner) update.findViewById(R.id.spPeriod)).setSelection(1);
        // Lets the spinner's selection reach the screen before paying, so the second period
        // decides the sku checked below.
        settle(0);
        click(update, R.id.btnPay);
        IntentForResult pay = shadowOf(update).getNextStartedActivityForResult();
        assertEquals("am_wa_11", pay.intent.getStringExtra("pay_option"));
        // The paid intent is kept so its inapp_srno can be compared with what the screen sent to
        // the server.
        Intent paid = AspRegOptionsTest.pay(pay.intent, "am_wa_11");
        shadowOf(update).receiveResult(pay.intent, Activity.RESULT_OK, paid);
        // Waits for the confirmation dialog, which appears only after the save request has
        // answered.
        run("the saved request", () -> main.getString(R.string.asp_alert_message2).equals(message()));
        Map<String, String> saved = AppServer.lastParams("/app/saveRequest.ax");
        // Index 1 of request_type is the update kind; lastParams gives the fields of the latest
        // call to that path.
        assertEquals(app().getResources().getStringArray(R.array.request_type)[1], saved.get("req_type"));
        assertEquals("New photos for the menu page", saved.get("req_contents"));
        assertEquals(paid.getStringExtra("inapp_srno"), saved.get("inapp_srno"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(status(1), text(update, R.id.tvStatus));
        // Confirming the dialog leaves the screen in its requested state, with the form hidden.
        assertEquals(View.GONE, update.findViewById(R.id.layoutContents).getVisibility());

        // opened again, the open request comes from the server
        MarketUpdate again = open(MarketUpdate.class, fromMain.intent);
        assertEquals("New photos for the menu page", text(again, R.id.tvRequestInfo));
        // An open request comes back from the server with its text, and the payment area stays
        // hidden.
        assertEquals(View.GONE, again.findViewById(R.id.layoutPay).getVisibility());
    }
}
