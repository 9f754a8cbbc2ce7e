/*
 * Tests the purchase dialog reached from a launcher row's remove-ads button, and offers helpers
 * other tests reuse to pay through it. open waits until a new store-key request has reached
 * AppServer before returning, so presses act on a ready dialog. pay sets the sku BillingHelper
 * lets through, confirms the order, dismisses the completion message and returns the finished
 * dialog's result intent. The tests cover a refused purchase, a logged-out start, and a paid order
 * followed by the launcher's reaction.
 */
package kr.co.belvano.web2app.billing;

import static kr.co.belvano.web2app.BuildChainTest.mainWithServerApp;
import static kr.co.belvano.web2app.BuildChainTest.tapApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.billing.iab.BillingHelper;
import kr.co.belvano.web2app.users.UserSession;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;
import standin.ParseServer;

/** Job 25: the purchase dialog, from the popup's remove-ads button. */
public class AspRegOptionsTest extends AppTestBase {

    /** The purchase dialog started from request, once it has the store key. */
    static AspRegOptions open(Intent request) {
        // Counting before the build lets the wait below notice a new key request even when the log
        // already holds earlier ones.
        int keys = count("/app/listInAppKey.ax");
        AspRegOptions asp = Robolectric.buildActivity(AspRegOptions.class, request).setup().get();
        run("the store key", () -> count("/app/listInAppKey.ax") > keys);
        // Gives the dialog time to show once the key has arrived.
        settle(300);
        return asp;
    }

    /**
     * Counts PushInfo objects on ParseServer; a failed lookup becomes an AssertionError so callers
     * need no checked exception.
     */
    static int adminPushes() {
        try {
            return ParseServer.find("PushInfo").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int count(String path) {
        // Counts the logged request paths equal to path.
        return (int) AppServer.requests().stream().filter(path::equals).count();
    }

    /** Pays for sku in the purchase dialog started from request (the store lets this one through); returns its result. */
    public static Intent pay(Intent request, String sku) {
        AspRegOptions asp = open(request);
        // Without this the billing helper refuses, as the first test shows with its billing error.
        BillingHelper.setTestPurchase(sku);
        press(AlertDialog.BUTTON_POSITIVE);
        // Either completion message counts as success, depending on which kind of order the dialog
        // placed.
        run("the order", () -> asp.getString(R.string.alert_order_complete).equals(message())
                || asp.getString(R.string.asp_order_complete).equals(message()));
        // Dismissing the completion message is what finishes the dialog with RESULT_OK.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(asp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(asp).getResultCode());
        return shadowOf(asp).getResultIntent();
    }

    @Test
    public void anUnpaidPurchaseEndsWithTheBillingMessageAndALoggedOutOneAtTheLoginMessage() throws Exception {
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        tapApp(main, 0, R.id.btRemovead);
        AspRegOptions asp = open(shadowOf(main).getNextStartedActivity());
        assertEquals(asp.getString(R.string.remove_ads), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        press(AlertDialog.BUTTON_POSITIVE);
        run("the store's answer", () -> asp.getString(R.string.alert_billing_error3).equals(message()));
        // The login check names the remove-ads sku, and no order is saved when the store refuses.
        assertEquals("am_wa_02", AppServer.lastParams("/app/loginCheckV2.ax").get("item_code"));
        assertFalse(AppServer.requests().contains("/app/saveInAppOrderV2.ax"));
        assertFalse(asp.isFinishing());

        new UserSession(main).logout();
        tapApp(main, 0, R.id.btRemovead);
        // Built directly rather than through open, because a logged-out dialog finishes at once
        // with the login toast and never asks for a key.
        AspRegOptions loggedOut = Robolectric.buildActivity(AspRegOptions.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(loggedOut.isFinishing());
        assertEquals(main.getString(R.string.alert_need_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidPurchaseSavesTheOrderAndTheAppCountsAsAdFree() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Web2App main = mainWithServerApp("Travel Log", "com.example.travellog");
        tapApp(main, 0, R.id.btRemovead);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        Intent result = pay(request.intent, "am_wa_02");
        assertEquals("am_wa_02", result.getStringExtra("item_code"));
        // The order serial handed to the launcher must be the one the dialog saved on the server.
        assertEquals(AppServer.lastParams("/app/saveInAppOrderV2.ax").get("inapp_srno"), result.getStringExtra("inapp_srno"));
        // The saved purchase data is the store's JSON naming the product.
        assertTrue(AppServer.lastParams("/app/saveInAppOrderV2.ax").get("purchase_data").contains("\"productId\":\"am_wa_02\""));

        // back in the launcher: a rebuild (the app is on the server only) without ads is offered, a second order refused
        int pushes = adminPushes();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle(0);
        run("the admin push", () -> adminPushes() > pushes);
        assertEquals(main.getString(R.string.build_title2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button declines the rebuild offer.
        press(AlertDialog.BUTTON_NEGATIVE);
        tapApp(main, 0, R.id.btRemovead);
        // A second tap shows the already-ordered message instead of another dialog.
        assertEquals(main.getString(R.string.alert_order_already), message());
    }
}
