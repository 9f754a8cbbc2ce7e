package kr.co.belvano.web2app.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import java.time.Duration;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class YoutubeTest extends AppTestBase {

    @Test
    public void explore() {
        Intent edit = new Intent(app(), NewPage.class).putExtra("app_srno", 1L).putExtra("pages_name", "Videos").putExtra("pay_user", "Y");
        NewPage page = Robolectric.buildActivity(NewPage.class, edit).setup().get();
        click(page, R.id.ibLink);
        ViewGroup rows = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        rows.getChildAt(1).performClick();
        SearchYoutube search = startNext(page, SearchYoutube.class);
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(search);
        search.onCreateOptionsMenu(menu);
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setQuery("guitar", true);
        ListView list = search.findViewById(R.id.searchlist);
        waitUntil("results", () -> list.getCount() > 0);
        System.out.println("COUNT " + list.getCount());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle(50);
        }
        System.out.println("COUNT " + list.getCount() + " first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition());
        list.setSelection(24);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle(50);
        }
        System.out.println("COUNT " + list.getCount() + " first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition());
        System.out.println("T " + ((VideoItem) list.getItemAtPosition(list.getCount() - 1)).getTitle());
    }
}
