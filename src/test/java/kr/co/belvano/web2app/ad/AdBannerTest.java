/*
 * Tests the preview viewer's ad banner: ads are fetched from AppServer into the local AdDatabase,
 * shown in turn, reported on click, and replaced by a home link when none are stored. Helpers find
 * the banner as the FIT_XY ImageView and count the stored ads that are ready to show. They pause
 * and resume the viewer to restart rotation, and click the banner to read the opened address and
 * any clickAdInfo.ax report.
 */
package kr.co.belvano.web2app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import java.util.Collections;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.preview.IbWebViewer;
import kr.co.belvano.web2app.preview.PreviewTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import standin.AppServer;

public class AdBannerTest extends AppTestBase {

    private static ImageView banner(Activity viewer) {
        for (ImageView v : PreviewTest.find(viewer.getWindow().getDecorView(), ImageView.class, null)) {
            // The banner is the first ImageView scaled FIT_XY under the decor view; if there is
            // none, the test fails.
            if (v.getScaleType() == ImageView.ScaleType.FIT_XY) {
                return v;
            }
        }
        throw new AssertionError("no ad banner");
    }

    private static int readyAds() {
        AdDatabase ads = new AdDatabase(app());
        ads.open();
        // Counts Ad_Info rows with ad_change '1', the state the tests wait on as ads ready to
        // show.
        Cursor c = ads.query("Select count(*) From Ad_Info Where ad_change = '1'");
        int n = c.getInt(0);
        c.close();
        ads.close();
        return n;
    }

    /** The viewer is left for another screen and comes back: rotation restarts and shows the next ad at once. */
    private static void leaveAndReturn(Activity viewer) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(viewer);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(viewer);
        settle(100);
    }

    /** Clicks the banner; returns the address it opened and the ad it reported (null when none). */
    private static String[] clickBanner(Activity viewer) {
        // Counts the clickAdInfo.ax requests made so far, so that a new report is told by the
        // count rising, not by mere presence.
        int before = Collections.frequency(AppServer.requests(), "/app/clickAdInfo.ax");
        banner(viewer).performClick();
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        settle(200);
        boolean reported = Collections.frequency(AppServer.requests(), "/app/clickAdInfo.ax") > before;
        // The second entry is null when the click sent no report.
        return new String[] {opened.getDataString(), reported ? AppServer.lastParams("/app/clickAdInfo.ax").get("adinfo_srno") : null};
    }

    @Test
    public void previewFetchesStoresShowsAndReportsTheAd() throws Exception {
        long ad = AppServer.addAd("Spring sale", "http://shop.example/sale");
        IbWebViewer viewer = PreviewTest.openPreview();
        waitUntil("the ad stored with its logo", () -> readyAds() == 1);

        leaveAndReturn(viewer);
        // After the restart the banner must show the ad's logo, not the ic_ad placeholder.
        assertNotEquals("the placeholder", R.drawable.ic_ad, shadowOf(banner(viewer).getDrawable()).getCreatedFromResId());
        String[] click = clickBanner(viewer);
        assertEquals("http://shop.example/sale", click[0]);
        assertEquals(String.valueOf(ad), click[1]);
    }

    @Test
    public void rotationTakesEachAdInTurnAndWraps() throws Exception {
        long first = AppServer.addAd("Spring sale", "http://shop.example/sale");
        long second = AppServer.addAd("Coffee club", "http://cafe.example/club");
        IbWebViewer viewer = PreviewTest.openPreview();
        waitUntil("both ads ready", () -> readyAds() == 2);

        // Each leave and return advances rotation by one ad: first, second, then round to first.
        for (long expected : new long[] {first, second, first}) {
            leaveAndReturn(viewer);
            assertEquals(String.valueOf(expected), clickBanner(viewer)[1]);
        }
    }

    @Test
    public void aTapAfterTheNextFetchEmptiedTheListLinksHome() throws Exception {
        AppServer.addAd("Spring sale", "http://shop.example/sale");
        IbWebViewer viewer = PreviewTest.openPreview();
        waitUntil("the ad stored with its logo", () -> readyAds() == 1);

        // An hour on the ad has ended: the next preview shows the stored ad, then the answer to its fetch empties the list.
        new AdDatabase(app()).updateCodeName("AD", "GET_DATE", "2000010100");
        // Resetting AppServer drops its ads, so the fetch this new viewer makes is answered with
        // an empty list.
        AppServer.reset();
        ActivityController<IbWebViewer> next = Robolectric.buildActivity(IbWebViewer.class, viewer.getIntent()).create().start().postCreate(null).resume();
        Thread.sleep(500); // the first rotation tick is queued; the fetch goes out only once the main looper runs
        waitUntil("the stored ad dropped", () -> readyAds() == 0);
        String[] click = clickBanner(next.visible().get());
        // With no ad stored, the banner opens the ad host's home address and sends no report.
        assertEquals("http://www.adhost.example", click[0]);
        assertNull("no ad, no report", click[1]);
    }

    @Test
    public void withoutAdsTheBannerLinksHomeAndTheNextPreviewAsksAgainUntilAListIsStored() throws Exception {
        IbWebViewer viewer = PreviewTest.openPreview();
        // The first preview asks for ads and gets none; with nothing stored, the next preview asks
        // again.
        waitUntil("the ad list asked for", () -> AppServer.requests().contains("/app/getAdInfo.ax"));
        settle(200);
        String[] click = clickBanner(viewer);
        assertEquals("http://www.adhost.example", click[0]);
        assertNull("no ad, no report", click[1]);

        long ad = AppServer.addAd("Spring sale", "http://shop.example/sale");
        Robolectric.buildActivity(IbWebViewer.class, viewer.getIntent()).setup().get();
        waitUntil("the ad stored", () -> readyAds() == 1);
        // Two requests show that the second preview asked again, and this time its answer was
        // stored.
        assertEquals(2, Collections.frequency(AppServer.requests(), "/app/getAdInfo.ax"));

        IbWebViewer third = Robolectric.buildActivity(IbWebViewer.class, viewer.getIntent()).setup().get();
        settle(300);
        // Once a list is stored, a third preview within the hour sends no new request but still
        // shows the stored ad.
        assertEquals("fetched once an hour", 2, Collections.frequency(AppServer.requests(), "/app/getAdInfo.ax"));
        assertEquals(String.valueOf(ad), clickBanner(third)[1]);
    }
}
