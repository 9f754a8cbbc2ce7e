/*
 * Drives the menu editor opened from the app wizard and checks what it saves through SQL on the
 * app's database. openMenus, addMenu, picture and drag are shared with NewPageTest. openMenus
 * opens the editor and waits for its list, and addMenu fills the add dialog that ok() then
 * confirms. picture writes a small image where a pick or crop expects one, and drag sends raw
 * touch events to a row's handle. menus reads the Contents_Setup values in setup_order as one " |
 * "-joined string, the form the assertions compare against. The tests cover adding, editing,
 * reordering, deleting, refused input, address decoding and leaving before the menus load.
 */
package kr.co.belvano.web2app.ibwebviewer;

import static kr.co.belvano.web2app.wizard.WizardTest.dialog;
import static kr.co.belvano.web2app.wizard.WizardTest.newAppWizard;
import static kr.co.belvano.web2app.wizard.WizardTest.ok;
import static kr.co.belvano.web2app.wizard.WizardTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.wizard.Wizard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MakeMenuTest extends AppTestBase {

    /** The menu editor, opened from the wizard's contents page, with its menus loaded. */
    public static MakeMenu openMenus(Wizard wizard) {
        row(wizard, 1, 0).performClick();
        MakeMenu maker = startNext(wizard, MakeMenu.class);
        ListView list = (ListView) maker.findViewById(R.id.dndList);
        // The list fills asynchronously; waiting keeps callers from reading an empty adapter.
        waitUntil("menus", () -> list.getAdapter().getCount() > 0);
        return maker;
    }

    /** Fills the add dialog: a link menu when url is given, else a page menu. */
    public static void addMenu(MakeMenu maker, String name, String url) {
        // Options item 102 opens the add dialog; item 101, used by the tests, saves.
        pickMenuItem(maker, 102);
        ((EditText) dialog().findViewById(R.id.etMenuName)).setText(name);
        // The radio button decides the menu kind; only a link gets an address.
        dialog().findViewById(url != null ? R.id.rbLink : R.id.rbPage).performClick();
        if (url != null) {
            ((EditText) dialog().findViewById(R.id.etUrl)).setText(url);
        }
    }

    public static File picture(File file, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        // A 96 by 96 bitmap of one opaque colour is enough for the decoders; the quality of 90
        // matters only for JPEG.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** Drags a row by its handle onto another row. */
    public static void drag(ListView list, int from, int to) {
        // Idling the main looper for 50 ms lets the ListView lay out its children, without which
        // getChildAt would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // lays the list out
        View handle = list.getChildAt(from).findViewWithTag("MoveList");
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationOnScreen(at);
        list.getLocationOnScreen(listAt);
        // x is the handle's centre in list coordinates, e.g. handle at 300, list at 20, width 48
        // gives 300 − 20 + 24 = 304; the y values use each row's top plus 5 so every event lands
        // inside its row.
        int x = at[0] - listAt[0] + handle.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        // Down on the source row, a move onto the target row, then up there, all with one
        // timestamp.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getChildAt(from).getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, list.getChildAt(to).getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, list.getChildAt(to).getTop() + 5, 0));
    }

    static String menus(String app) {
        // Each value holds a menu's fields separated by "!!".
        return rows("Select setup_value From Contents_Setup Where app_srno = ? order by setup_order", app);
    }

    @Test
    public void menusAreAddedEditedReorderedDeletedAndSaved() throws IOException {
        Wizard wizard = newAppWizard();
        // The wizard's intent carries the new app's serial, which keys every query below.
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        MakeMenu maker = openMenus(wizard);
        assertEquals("N", maker.getIntent().getStringExtra("pay_user"));
        ListView list = (ListView) maker.findViewById(R.id.dndList);
        LinearLayout buttons = (LinearLayout) maker.findViewById(R.id.layoutMenu);
        assertEquals(3, buttons.getChildCount());

        // A link menu; its address is stored decoded.
        addMenu(maker, "Blog", "http://blog.example/a%20b");
        ok();
        // A page menu with an icon from the album, cropped to a circle.
        addMenu(maker, "Intro", null);
        dialog().findViewById(R.id.layoutIcon).performClick();
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album result points at a real PNG so the editor can go on to the crop step.
        File album = picture(new File(app().getCacheDir(), "logo.png"), Bitmap.CompressFormat.PNG);
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        Intent crop = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test writes the picture to the crop's output file itself, and the crop result
        // carries no intent, so the editor must read the file it named.
        File icon = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(icon, Bitmap.CompressFormat.PNG);
        shadowOf(maker).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(icon.getPath(), ((EditText) dialog().findViewById(R.id.etMenuIcon)).getText().toString());
        ok();
        assertEquals("Intro", rows("Select pages_name From Pages Where app_srno = ?", app));
        // New menus go on top, newest first; the link's %20 is stored as a space, and the fixed
        // menus follow.
        assertEquals(icon.getPath() + "!!Intro!!Web2app_page!!1 | !!Blog!!http://blog.example/a b!! | "
                + "ic_menu_talkwithadmin!!ib_talkwithadmin!!Web2app_talkwithadmin!! | ic_menu_publisher!!ib_publisher!!Web2app_publisher!! | "
                + "ic_menu_finish!!ib_finish!!Web2app_finish!!", menus(app));
        assertEquals(5, buttons.getChildCount());
        // The icon menu's button has a top drawable.
        assertNotNull(((Button) buttons.getChildAt(0)).getCompoundDrawables()[1]);

        // Edit the link menu's address.
        list.getChildAt(1).findViewById(R.id.ivModify).performClick();
        // Lets the edit dialog show before its fields are read.
        settle(50);
        assertEquals("Blog", ((EditText) dialog().findViewById(R.id.etMenuName)).getText().toString());
        ((EditText) dialog().findViewById(R.id.etUrl)).setText("http://blog.example/new");
        ok();
        // Drag the page menu down to the third place, delete the admin talk (now second) and save.
        drag(list, 0, 2);
        // After the drag, row 1 holds the admin talk menu.
        list.getChildAt(1).findViewById(R.id.ivDelete).performClick();
        ok();
        // Deleting the admin talk menu also sets its TALK_WITH_ADMIN setting to N.
        assertEquals("N", rows("Select setup_value From App_Setup Where setup_name = 'TALK_WITH_ADMIN' and app_srno = ?", app));
        pickMenuItem(maker, 101);
        assertEquals("!!Blog!!http://blog.example/new!! | " + icon.getPath() + "!!Intro!!Web2app_page!!1 | "
                + "ic_menu_publisher!!ib_publisher!!Web2app_publisher!! | ic_menu_finish!!ib_finish!!Web2app_finish!!", menus(app));

        // Back saves and returns to the wizard, which shows the switch turned off.
        maker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(maker.isFinishing());
        // Back finishes the editor; its result is handed to the wizard, whose row then shows the
        // setting as not used.
        shadowOf(wizard).receiveResult(maker.getIntent(), shadowOf(maker).getResultCode(), shadowOf(maker).getResultIntent());
        settle(50);
        assertEquals(wizard.getString(R.string.wizard_not_use), ((TextView) row(wizard, 1, 11).findViewById(R.id.tvValue)).getText().toString());
    }

    @Test
    public void incompleteMenusAreRefusedAndAPageGoesWithItsMenu() {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        MakeMenu maker = openMenus(wizard);
        // Saving first fixes a baseline, so the comparisons below only see changes made after it.
        pickMenuItem(maker, 101);
        String before = menus(app);
        addMenu(maker, "", null);
        ok();
        // An empty name is refused with a toast while the dialog stays.
        assertEquals(maker.getString(R.string.alert_neeed_menuname), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.etMenuName)).setText("Blog");
        dialog().findViewById(R.id.rbLink).performClick();
        // Captured before pressing, since the alert that follows becomes the latest dialog.
        AlertDialog menuDialog = dialog();
        menuDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(maker.getString(R.string.alert_menu_url), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(menuDialog.isShowing());
        // A link without an address leaves the menu dialog open and saves nothing.
        assertEquals(before, menus(app));
        menuDialog.dismiss();

        addMenu(maker, "Intro", null);
        ok();
        // A paragraph is inserted for the page just created, so deleting its menu can be shown to
        // remove it too.
        execSql("Insert Into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) Values (1, 1, ?, 1, 1)", app);
        ListView list = (ListView) maker.findViewById(R.id.dndList);
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ok();
        assertEquals("", rows("Select pages_srno From Pages Where app_srno = ?", app));
        assertEquals("", rows("Select para_srno From Paragraph Where app_srno = ?", app));
        // Deleting a page menu removes its page and paragraphs, and the menus match the baseline.
        assertEquals(before, menus(app));
    }

    @Test
    public void plusSignsAndAStrayPercentStayInTheAddress() {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        MakeMenu maker = openMenus(wizard);
        addMenu(maker, "Shop", "http://shop.example/c++");
        ok();
        // Plus signs are kept as typed rather than turned into spaces.
        assertTrue(menus(app).startsWith("!!Shop!!http://shop.example/c++!! | "));
        ((ListView) maker.findViewById(R.id.dndList)).getChildAt(0).findViewById(R.id.ivModify).performClick();
        settle(50);
        ((EditText) dialog().findViewById(R.id.etUrl)).setText("http://shop.example/c++?off=50%");
        ok();
        // A percent sign not followed by two hex digits stays as it is.
        assertTrue(menus(app).startsWith("!!Shop!!http://shop.example/c++?off=50%!! | "));
    }

    @Test
    public void backBeforeTheMenusAreLoadedKeepsThem() {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        String before = menus(app);
        assertTrue(before.contains("ib_finish"));
        row(wizard, 1, 0).performClick();
        // Only create runs, so the editor has not loaded its menus when back is pressed.
        MakeMenu maker = Robolectric.buildActivity(MakeMenu.class, shadowOf(wizard).getNextStartedActivity()).create().get();
        maker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(50);
        // Back before loading must not overwrite the stored menus.
        assertEquals(before, menus(app));
    }
}
