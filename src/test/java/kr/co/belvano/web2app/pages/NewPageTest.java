/*
 * Drives the page editor reached from a page menu, and its rich-text input screen, checking the
 * paragraphs and settings they store. openPage adds a page menu and opens its page, and popup taps
 * an item of the latest popup window. write makes one round trip through the text input and hands
 * its result back to the page. setups lists each paragraph's Para_Setup entries as name=value in
 * paragraph order. The editor field and shoot let one test destroy and rebuild the editor around
 * camera results. The tests cover text, camera, album, reordering, deleting, restored state,
 * styled text and its length limit, and YouTube links for paying users.
 */
package kr.co.belvano.web2app.pages;

import static kr.co.belvano.web2app.ibwebviewer.MakeMenuTest.addMenu;
import static kr.co.belvano.web2app.ibwebviewer.MakeMenuTest.drag;
import static kr.co.belvano.web2app.ibwebviewer.MakeMenuTest.openMenus;
import static kr.co.belvano.web2app.ibwebviewer.MakeMenuTest.picture;
import static kr.co.belvano.web2app.wizard.WizardTest.dialog;
import static kr.co.belvano.web2app.wizard.WizardTest.newAppWizard;
import static kr.co.belvano.web2app.wizard.WizardTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import kr.co.belvano.web2app.AppTestBase;
import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.ibwebviewer.MakeMenu;
import kr.co.belvano.web2app.wizard.Wizard;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewPageTest extends AppTestBase {

    /** A new page menu "Intro" in the wizard's menu editor, and its page opened from it. */
    static NewPage openPage(MakeMenu maker) {
        addMenu(maker, "Intro", null);
        ok();
        ((ListView) maker.findViewById(R.id.dndList)).getChildAt(0).findViewById(R.id.ivPage).performClick();
        return startNext(maker, NewPage.class);
    }

    static void popup(int item) {
        ((LinearLayout) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
        settle(50);
    }

    static String setups(String app) {
        // Joined to Paragraph so entries come out in para_order, then setup_order.
        return rows("Select setup_name || '=' || setup_value From Para_Setup p Join Paragraph g Using (app_srno, pages_srno, para_srno)"
                + " Where app_srno = ? Order By para_order, setup_order", app);
    }

    /** Writes text (null keeps it) in the rich-text editor started from the page, taps an alignment and returns the answer. */
    static NewPageInput write(NewPage page, String text, int alignButton) {
        // Peeking leaves the intent queued for startNext, and the peeked intent is the request the
        // result is delivered against.
        Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
        NewPageInput input = startNext(page, NewPageInput.class);
        EditText field = (EditText) input.findViewById(R.id.etText);
        if (text != null) {
            field.setText(text);
        }
        click(input, alignButton);
        // Item 101 finishes the input screen with its result.
        pickMenuItem(input, 101);
        shadowOf(page).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        settle(50);
        return input;
    }

    @Test
    public void pageIsWrittenFromItsMenu() throws Exception {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        MakeMenu maker = openMenus(wizard);
        NewPage page = openPage(maker);
        ListView list = (ListView) page.findViewById(R.id.dndList);

        click(page, R.id.ibText);
        write(page, "Hello", R.id.btLeft);
        // Camera: the picture is taken into the file the page named.
        click(page, R.id.ibImage);
        popup(0);
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the picture to the file the camera intent names, and the result carries
        // no intent, so the editor must read that file.
        File photo = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Bitmap.CompressFormat.JPEG);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        // Album, after its explanation.
        click(page, R.id.ibImage);
        popup(1);
        // Dismisses the explanation before the picker starts.
        ok();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        File album = picture(new File(app().getCacheDir(), "album.jpg"), Bitmap.CompressFormat.JPEG);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        settle(50);
        // Three paragraphs: the text as HTML with its alignment, then the camera and album paths.
        assertEquals("Data=<p dir=\"ltr\">Hello</p>\n | Sort=LEFT | Path=" + photo.getPath() + " | Path=" + album.getPath(), setups(app));
        // Links are for paying users only.
        click(page, R.id.ibLink);
        // pay_user is N in this wizard, so the link button only shows a toast.
        assertEquals(page.getString(R.string.alert_no_pay_user), ShadowToast.getTextOfLatestToast());

        // The album picture goes first, the text is deleted, and the page is saved.
        drag(list, 2, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        popup(1);
        pickMenuItem(page, 101);
        assertEquals("Path=" + album.getPath() + " | Path=" + photo.getPath(), setups(app));
        // para_order is renumbered from 1 after the delete.
        assertEquals("1 | 2", rows("Select para_order From Paragraph Where app_srno = ? Order By para_order", app));

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back returns the new page's serial to the menu editor.
        assertEquals(1L, shadowOf(page).getResultIntent().getLongExtra("pages_srno", 0));
    }

    /**
     * Held in a field because shoot may replace it with a rebuilt editor.
     */
    private ActivityController<NewPage> editor;

    /**
     * Takes a picture with the camera that the shown menu's first item opens. When asked, the system reclaims the
     * editor meanwhile and brings it back from its saved state; the picture arrives before it resumes.
     */
    private File shoot(boolean reclaimed) throws IOException {
        // Item 0 of the image popup starts the camera.
        popup(0);
        Intent camera = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        File photo = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Bitmap.CompressFormat.JPEG);
        Bundle state = new Bundle();
        if (reclaimed) {
            Intent edit = editor.get().getIntent();
            // Pause, save, stop and destroy follow the order the system uses when it reclaims an
            // activity; the new one is created and restored from the same bundle.
            editor.pause().saveInstanceState(state).stop().destroy();
            editor = Robolectric.buildActivity(NewPage.class, edit).create(state).start().restoreInstanceState(state);
        }
        // The result arrives after the restore but before postCreate and resume, as it does for a
        // recreated activity.
        shadowOf(editor.get()).receiveResult(camera, Activity.RESULT_OK, null);
        if (reclaimed) {
            editor.postCreate(state).resume().visible();
        }
        settle(50);
        return photo;
    }

    @Test
    public void aReclaimedEditorKeepsItsNewPageAndTheCameraPictures() throws Exception {
        String app = String.valueOf(newAppWizard().getIntent().getLongExtra("app_srno", 0));
        int pages = count("Select count(*) From Pages Where app_srno = ?", app);
        // An empty pages_srno makes the editor create a new page.
        Intent edit = new Intent(app(), NewPage.class).putExtra("app_srno", Long.parseLong(app)).putExtra("pages_name", "Intro")
                .putExtra("pages_srno", "");
        editor = Robolectric.buildActivity(NewPage.class, edit).setup();
        click(editor.get(), R.id.ibImage);
        File first = shoot(true);
        click(editor.get(), R.id.ibImage);
        shoot(false);
        // The second picture is taken again.
        ListView list = (ListView) editor.get().findViewById(R.id.dndList);
        // Row 1 is the second picture; item 0 of its popup retakes it, and the retake replaces it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        File third = shoot(true);
        pickMenuItem(editor.get(), 101);
        assertEquals("Path=" + first.getPath() + " | Path=" + third.getPath(), setups(app));
        // Only one page is created despite two rebuilds.
        assertEquals(pages + 1, count("Select count(*) From Pages Where app_srno = ?", app));
    }

    @Test
    public void richTextIsStyledAlignedReadableAndLimited() {
        Wizard wizard = newAppWizard();
        String app = String.valueOf(wizard.getIntent().getLongExtra("app_srno", 0));
        NewPage page = openPage(openMenus(wizard));
        click(page, R.id.ibText);
        Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
        NewPageInput input = startNext(page, NewPageInput.class);
        EditText field = (EditText) input.findViewById(R.id.etText);
        // Korean text and an apostrophe check that non-ASCII text survives and the quote is
        // escaped as &apos;.
        field.setText("안녕 it's mine");
        field.setSelection(0, 2);
        click(input, R.id.btBold);
        field.setSelection(3, 5);
        click(input, R.id.btItalic);
        // 12 to 8 covers "mine" at chars 8 to 11, which must still be underlined though selected
        // backwards.
        field.setSelection(12, 8); // selected backwards
        click(input, R.id.btUnderline);
        click(input, R.id.btCenter);
        // The last alignment tapped wins, so the answer says RIGHT.
        click(input, R.id.btRight);
        pickMenuItem(input, 101);
        Intent answer = shadowOf(input).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("<p dir=\"ltr\"><b>안녕</b> <i>it</i>&apos;s <u>mine</u></p>\n", answer.getStringExtra("input_data"));
        assertEquals("RIGHT", answer.getStringExtra("sort"));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, answer);
        settle(50);

        // Editing brings the styled text back; the same alignment again clears it.
        ListView list = (ListView) page.findViewById(R.id.dndList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        popup(0);
        // Tapping the alignment already set clears it, so only Data remains.
        write(page, null, R.id.btRight);
        pickMenuItem(page, 101);
        assertEquals("Data=<p dir=\"ltr\"><b>안녕</b> <i>it</i>&apos;s <u>mine</u></p>\n", setups(app));

        // Over 1,000 characters the editor stays open with the count; back cancels.
        click(page, R.id.ibText);
        input = startNext(page, NewPageInput.class);
        ((EditText) input.findViewById(R.id.etText)).setText(new String(new char[1001]).replace('\0', 'a'));
        pickMenuItem(input, 101);
        assertFalse(input.isFinishing());
        // The count is shown with grouping as 1,001 over the 1,000 limit.
        assertEquals(input.getString(R.string.alert_max_length, "1,001 / 1,000"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(input.isFinishing());
        // Back cancels, giving RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
    }

    @Test
    public void youtubeLinksAreAddedByIdForPayingUsers() throws Exception {
        // The wizard as the main screen opens it for a paid app.
        Intent paid = new Intent(newAppWizard().getIntent()).putExtra("pay_user", "Y");
        // A wizard rebuilt from the same app's intent with pay_user Y, so the link button works.
        Wizard wizard = Robolectric.buildActivity(Wizard.class, paid).setup().get();
        String app = String.valueOf(paid.getLongExtra("app_srno", 0));
        NewPage page = openPage(openMenus(wizard));
        ListView list = (ListView) page.findViewById(R.id.dndList);
        HttpURLConnection search = (HttpURLConnection) new URL(page.getString(R.string.youtube_api_url) + "/search?q=kimchi&maxResults=1").openConnection();
        // The id is read from items[0].id.videoId of a search on the API address in resources.
        String id = new JSONObject(new String(search.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("items").getJSONObject(0).getJSONObject("id").getString("videoId");

        click(page, R.id.ibLink);
        popup(0);
        ((EditText) dialog().findViewById(R.id.etAnswer)).setText(id);
        ok();
        waitUntil("the link", () -> list.getAdapter().getCount() == 1);
        String[] stored = setups(app).split(" \\| ");
        assertEquals("YoutubeId=" + id, stored[0]);
        // The link stores the id, then a Path entry whose file must not be empty.
        assertTrue(new File(stored[1].substring("Path=".length())).length() > 0);

        click(page, R.id.ibLink);
        popup(0);
        ((EditText) dialog().findViewById(R.id.etAnswer)).setText("no such video");
        ok();
        waitUntil("the answer", () -> page.getString(R.string.alert_youtube_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown id ends with the not-found toast and adds no paragraph.
        assertEquals(1, list.getAdapter().getCount());
    }
}
