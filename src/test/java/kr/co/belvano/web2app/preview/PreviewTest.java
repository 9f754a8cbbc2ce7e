package kr.co.belvano.web2app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class PreviewTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        System.out.println("EXT " + Environment.getExternalStorageDirectory());
        Web2App main = startMain();
        click(main, R.id.ivFirstApp);
        Intent wizard = shadowOf(main).getNextStartedActivity();
        long srno = wizard.getLongExtra("app_srno", 0);
        Web2AppDatabase db = new Web2AppDatabase(app());
        db.open();
        db.execSql("Update App Set app_name = 'Cafe Preview' Where app_srno = " + srno);
        db.execSql("Update App_Setup Set setup_value = 'line_bottom' Where app_srno = " + srno + " and setup_name = 'MENU_TYPE'");
        db.execSql("Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values (1, " + srno + ", 'Welcome', '"
                + WebAppUtils.getHtmlFilePath(app(), srno, 1) + "')");
        db.insertContentsSetting(9, srno, 2, "Menu", "!!Welcome!!!!1", 0, 0);
        db.execSql("Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (1, 1, " + srno + ", 1, 1)");
        db.execSql("Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values (1, 1, 1, "
                + srno + ", 'Data', '1', 'Fresh coffee every day', 1)");
        db.close();
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent());
        ListView list = main.findViewById(R.id.lvList);
        waitUntil("app listed", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btPreview).performClick();
        Splash splash = startNext(main, Splash.class);
        IbWebViewer viewer = startNext(splash, IbWebViewer.class);
        Html5WebView web = find(viewer.getWindow().getDecorView(), Html5WebView.class);
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        System.out.println("REQ " + standin.AppServer.requests());
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
