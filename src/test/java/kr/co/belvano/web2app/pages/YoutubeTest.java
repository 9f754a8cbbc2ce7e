/*
 * Drives the YouTube search flow: a pay user's page editor launches SearchYoutube from its link
 * popup, queries are submitted in the action bar and the result list loads further pages as it is
 * scrolled, and a tapped row returns its video id to the editor, which stores it on the page.
 * Every search test first opens the editor with openPageEditor, because the search screen is only
 * reached through the activity that editor starts. The last test goes the other way: a link on the
 * preview page calls the javascript bridge, and the viewer then starts YoutubePlayer on the stored
 * id.
 */
package kr.co.belvano.web2app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.preview.IbWebViewer;
import kr.co.belvano.web2app.preview.PreviewTest;
import kr.co.belvano.web2app.youtube.YoutubePlayer;
import org.junit.Test;
import org.robolectric.Robolectric;

public class YoutubeTest extends AppTestBase {

    /** A pay user's page editor, opened as the menu editor opens it; its link button's second choice searches YouTube. */
    private static NewPage openPageEditor() {
        Intent edit = new Intent(app(), NewPage.class).putExtra("app_srno", 1L).putExtra("pages_name", "Videos")
                .putExtra("pages_srno", "").putExtra("pay_user", "Y");
        NewPage page = Robolectric.buildActivity(NewPage.class, edit).setup().get();
        // The link button opens a popup window rather than an activity, so its choices are reached
        // through the latest popup's content view, and child index 1 is the second choice.
        click(page, R.id.ibLink);
        ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        return page;
    }

    /** Submits the query in the action bar's SearchView and waits for the rows. */
    private static ListView search(SearchYoutube screen, String query, int rows) {
        submitSearch(screen, query);
        ListView list = screen.findViewById(R.id.searchlist);
        // The count must equal rows exactly, so the size of the first page (25 here, or 8 for a
        // query with fewer hits) is part of what each caller checks.
        waitUntil(rows + " results", () -> list.getCount() == rows);
        return list;
    }

    private static String title(ListView list, int position) {
        return ((VideoItem) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void searchPagesAndThePickedIdReachesThePage() {
        NewPage page = openPageEditor();
        // Only peeked, so startNext can still take this intent; the same intent is needed later to
        // deliver the picked result back to the editor.
        Intent searchIntent = shadowOf(page).peekNextStartedActivity();
        SearchYoutube screen = startNext(page, SearchYoutube.class);

        ListView list = search(screen, "guitar", 25);
        // Showing the 25th and last row triggers the next page; "guitar" has 30 hits, so the
        // second page adds the final 5.
        list.setSelection(24);
        waitUntil("the second page", () -> list.getCount() == 30);
        assertEquals("Guitar lesson for beginners #30", title(list, 29));
        list.setSelection(29);
        // Waiting half a second after the 30th row is shown, with the count unchanged, shows that
        // no further page is requested once the results run out.
        settle(500);
        assertEquals("the last page ends the paging", 30, list.getCount());

        int position = list.getLastVisiblePosition();
        String id = ((VideoItem) list.getItemAtPosition(position)).getVideoId();
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position; for example, position 29 with 22 first
        // visible clicks child 7.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getStringExtra("input_youtubeid"));

        // Handing the result to the editor is what stores the id, and the Para_Setup row appears
        // later, so the test polls for it.
        shadowOf(page).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitUntil("the video on the page", () -> count("Select count(*) From Para_Setup Where setup_name = 'YoutubeId' and setup_value = ?", id) == 1);
    }

    @Test
    public void newQueryReplacesResultsWithReadableTitlesAndBackCancels() {
        SearchYoutube screen = startNext(openPageEditor(), SearchYoutube.class);
        search(screen, "guitar", 25);

        // Eight rows, not 25 plus 8, shows that a new query clears the old results; the Korean
        // title checks that non-ASCII text comes through unchanged.
        ListView list = search(screen, "서울", 8);
        assertEquals("서울 여행 브이로그 #1", title(list, 0));

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void aNewQueryPagesToItsEndAgain() {
        SearchYoutube screen = startNext(openPageEditor(), SearchYoutube.class);
        // The second round checks that a new query resets the paging: each round loads 25, then
        // 50, then stops at 56.
        for (int round = 0; round < 2; round++) { // "#" is in every title: three pages
            ListView list = search(screen, "#", 25);
            list.setSelection(24);
            waitUntil("the second page", () -> list.getCount() == 50);
            list.setSelection(49);
            waitUntil("the third page", () -> list.getCount() == 56);
        }
    }

    @Test
    public void playerOpensOnTheVideoThePreviewPageAsksFor() throws Exception {
        IbWebViewer viewer = PreviewTest.openPreview();
        // Captures the bridge method name and its single-quoted argument from the first
        // javascript:android.…('…') link in the generated page.
        Matcher link = Pattern.compile("javascript:android\\.(\\w+)\\('([^']*)'\\)").matcher(PreviewTest.shownText(viewer));
        assertTrue(link.find());
        Object bridge = shadowOf(PreviewTest.webView(viewer)).getJavascriptInterface("android");
        // Calls the bridge through reflection, the same entry point the page's link would use.
        PreviewTest.bridgeCall(bridge, link.group(1), String.class, link.group(2));
        // Lets work the bridge posted to the main thread run, so the player activity has been
        // started before startNext looks for it.
        settle(50);

        YoutubePlayer player = startNext(viewer, YoutubePlayer.class);
        // The id equals the YoutubeId value openPreview stored for the page's second paragraph, so
        // the player opened on the page's own video.
        assertEquals("Xk3v9QmZ1aA", ((TextView) player.findViewById(R.id.youtube_view)).getText().toString());
    }
}
