/*
 * Robolectric tests of Wizard, which sets up a new app draft: the main screen's options menu
 * starts it after a confirm dialog, and it shows three pages (setting, contents, publisher) as
 * tabs. Each page lists setting rows after a preview. Tapping a row opens a dialog or toggles a
 * switch, and the choice is written to the App, App_Setup and Contents_Setup tables, which the
 * tests read back with rows(). The helpers newAppWizard, dialog, ok and row are public so other
 * test classes can drive the wizard the same way.
 */
package kr.co.belvano.web2app.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.larswerkman.holocolorpicker.ColorPicker;
import java.io.File;
import java.util.ArrayList;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.Web2App;
import kr.co.belvano.web2app.ibwebviewer.MakeMenuTest;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppTestBase {

    /** Options menu "new app" on the main screen, confirmed: the wizard for the new draft. */
    public static Wizard newAppWizard() {
        // The menu item opens a confirm dialog; ok() accepts it and startNext returns the Wizard
        // it started.
        Web2App main = startMain();
        shadowOf(main).clickMenuItem(R.id.wizard);
        ok();
        return startNext(main, Wizard.class);
    }

    public static AlertDialog dialog() {
        // Casts the latest dialog, so it fails with ClassCastException if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(50) lets the work posted by the button run before the caller checks its result.
        settle(50);
    }

    /** The row of the setting at index on a wizard page (each page starts with its preview). */
    public static View row(Activity wizard, int page, int index) {
        // Each page is found by its content description, which equals its title string, and the
        // first match is used.
        int[] titles = {R.string.app_setting, R.string.app_contents, R.string.app_publisher};
        ArrayList<View> found = new ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(found, wizard.getString(titles[page]), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Child 0 of the rows layout is the preview, so index 7 on page 0 is child 8.
        return ((ViewGroup) found.get(0).findViewById(R.id.layoutRows)).getChildAt(index + 1);
    }

    static void answer(Activity wizard, int page, int index, String text) {
        row(wizard, page, index).performClick();
        ((EditText) dialog().findViewById(R.id.etAnswer)).setText(text);
        ok();
    }

    @Test
    public void newAppIsSetUpThroughTheWizardAndConfirmedOnExit() {
        Wizard wizard = newAppWizard();
        // The draft's serial comes from the launch intent (0 if absent) and is the key for every
        // query below.
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        assertEquals("edit", rows("Select app_status From App Where app_srno = ?", app));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) wizard.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());

        answer(wizard, 0, 0, "My Shop");
        assertEquals("My Shop", rows("Select app_name From App Where app_srno = ?", app));
        assertEquals("My Shop", ((TextView) row(wizard, 0, 0).findViewById(R.id.tvValue)).getText().toString());

        // Title colour: the picker opens on the stored colour and the hex field shows it.
        String stored = rows("Select setup_value From App_Setup Where setup_name = 'TITLE_COLOR' and app_srno = ?", app);
        row(wizard, 0, 7).performClick();
        EditText hex = (EditText) dialog().findViewById(R.id.etAnswer);
        ColorPicker picker = (ColorPicker) dialog().findViewById(R.id.picker);
        // The hex field holds the stored colour without its "#".
        assertEquals(stored, "#" + hex.getText());
        assertEquals(android.graphics.Color.parseColor(stored), picker.getColor());
        // The hex field gets focus before typing, as it has when a user types in it; edits to it
        // then move the picker.
        hex.requestFocus();
        hex.setText("3366CC");
        // Six hex digits become an opaque colour, alpha 0xFF.
        assertEquals(0xFF3366CC, picker.getColor());
        hex.setText("3366CG"); // a slip of the finger keeps the picked colour
        assertEquals(0xFF3366CC, picker.getColor());
        ok();
        // The picked colour is saved with a leading "#".
        assertEquals("#3366CC", rows("Select setup_value From App_Setup Where setup_name = 'TITLE_COLOR' and app_srno = ?", app));

        // The publisher page, reached through its tab.
        tabs.getChildAt(2).performClick();
        settle(50);
        answer(wizard, 2, 0, "Kim");
        assertEquals("Kim", rows("Select maker_name From App Where app_srno = ?", app));

        // The back key (pressed and released) asks first; OK ends the wizard.
        KeyEvent.DispatcherState keys = wizard.getWindow().getDecorView().getKeyDispatcherState();
        // Both the down and the up event are dispatched through the window's dispatcher state, as
        // a real back press delivers them.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(wizard, keys, wizard);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(wizard, keys, wizard);
        assertEquals(wizard.getString(R.string.error_message3), message());
        // The question alone must not end the wizard; only OK finishes it with RESULT_OK.
        assertTrue(!wizard.isFinishing());
        ok();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabLabelsStayWholeOnANarrowScreen() {
        // A 320dp-wide screen with native graphics, so the text measurements are real.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) newAppWizard().findViewById(R.id.indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            float text = tab.getPaint().measureText(tab.getText().toString());
            assertEquals(1, tab.getLineCount());
            // The measured text must fit the tab's width without its padding, on one line.
            assertTrue(tab.getText() + " is cut", text <= tab.getWidth() - tab.getTotalPaddingLeft() - tab.getTotalPaddingRight());
        }
    }

    @Test
    public void exitNamesTheFirstMissingName() {
        Wizard wizard = newAppWizard();
        // Filling only the second row still leaves the app name, row 0, missing, which the exit
        // check reports first.
        answer(wizard, 0, 1, "myshop");
        wizard.confirmExit();
        assertEquals(wizard.getString(R.string.error_message2), message());
        // Cancelling keeps the wizard open.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!wizard.isFinishing());
        answer(wizard, 0, 0, "My Shop");
        wizard.confirmExit();
        assertEquals(wizard.getString(R.string.alert_finish_wizard), message());
    }

    @Test
    public void switchesKeepTheirMenusAndMenuStylesStayVisible() {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        String menus = "Select setup_value From Contents_Setup Where app_srno = ? order by setup_order";
        String before = rows(menus, app);
        row(wizard, 1, 7).performClick(); // MENU_OPTION on
        assertEquals("Y", rows("Select setup_value From App_Setup Where setup_name = 'MENU_OPTION' and app_srno = ?", app));
        // Turning MENU_OPTION on appends the option menu's entry after the existing ones, and
        // turning it off removes exactly that entry.
        assertEquals(before + " | ic_menu_option!!ib_option!!Web2app_option", rows(menus, app));
        row(wizard, 1, 7).performClick(); // and off
        assertEquals("N", rows("Select setup_value From App_Setup Where setup_name = 'MENU_OPTION' and app_srno = ?", app));
        assertEquals(before, rows(menus, app));

        // Turning HOME_URL_USE on asks for an address, which goes into home_url and also ends the
        // menu list as the home entry.
        row(wizard, 1, 10).performClick(); // HOME_URL_USE asks for the address
        ((EditText) dialog().findViewById(R.id.etAnswer)).setText("http://shop.example");
        ok();
        assertEquals("http://shop.example", rows("Select home_url From App Where app_srno = ?", app));
        assertTrue(rows(menus, app).endsWith("ic_menu_home!!ib_home!!http://shop.example"));

        // The line menu is "none" already, so the arc menu cannot be "none" too.
        row(wizard, 1, 2).performClick();
        // Item 4 is refused with a toast while the line menu is none, and the arc position keeps
        // its earlier value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        settle(50);
        assertEquals(wizard.getString(R.string.ibwebviewer_alert_message3), ShadowToast.getTextOfLatestToast());
        assertEquals("arc_right_bottom", rows("Select setup_value From App_Setup Where setup_name = 'MENU_ARC_POSITION' and app_srno = ?", app));
        row(wizard, 1, 1).performClick();
        // Item 1 of the menu type list stores line_bottom.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle(50);
        assertEquals("line_bottom", rows("Select setup_value From App_Setup Where setup_name = 'MENU_TYPE' and app_srno = ?", app));
    }

    @Test
    public void picturesAndIconsArePickedIntoTheirSettings() throws Exception {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        // A real PNG in the cache directory is returned as the picked image.
        File picture = MakeMenuTest.picture(new File(app().getCacheDir(), "splash.png"), Bitmap.CompressFormat.PNG);
        row(wizard, 0, 5).performClick(); // SPLASH: the folder opens the album
        dialog().findViewById(R.id.layoutIcon).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The album pick is answered with the file's URI, and its path goes into the SPLASH
        // setting.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(50);
        assertEquals(picture.getPath(), rows("Select setup_value From App_Setup Where setup_name = 'SPLASH' and app_srno = ?", app));

        row(wizard, 0, 2).performClick(); // app_icon, through the cropper
        dialog().findViewById(R.id.rbRound).performClick();
        dialog().findViewById(R.id.layoutIcon).performClick();
        pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // For the icon, the pick starts a crop request whose EXTRA_OUTPUT names the file to fill.
        Intent crop = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The test writes a PNG at the crop's output path itself, then returns RESULT_OK with no
        // data; app_icon must get that path.
        File icon = MakeMenuTest.picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Bitmap.CompressFormat.PNG);
        shadowOf(wizard).receiveResult(crop, Activity.RESULT_OK, null);
        settle(50);
        assertEquals(icon.getPath(), rows("Select app_icon From App Where app_srno = ?", app));
    }
}
