/*
 * Hosts CommentDialog in a bare Activity after resetting the site, then drives its formatting
 * buttons and photo menu. @Before shows the dialog and stores the host, the dialog and its text
 * field for every test. The photo tests pick menu items by index (0 address, 1 gallery, 2 camera)
 * and feed activity results back through the host; MediaStoreDouble answers the gallery's path
 * query.
 */
package ru.renmeto.ui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.renmeto.Driver;
import ru.renmeto.R;
import site.Site;
import site.State;

@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {

    /**
     * Kept so a test can recreate the host activity.
     */
    private ActivityController<Activity> controller;
    private Activity host;
    private CommentDialog dialog;
    private EditText text;

    @Before
    public void showDialog() {
        Driver.freshSite();
        controller = Robolectric.buildActivity(Activity.class).setup();
        host = controller.get();
        // The dialog is given a Handler on the test's main looper.
        dialog = new CommentDialog(new Handler());
        dialog.show(host.getFragmentManager(), "comment");
        // show only commits a fragment transaction; running pending transactions builds the dialog
        // now, so getDialog() is not null on the next line.
        host.getFragmentManager().executePendingTransactions();
        text = (EditText) dialog.getDialog().findViewById(R.id.text);
    }

    /**
     * Clicks a view of the dialog by id, as the formatting and photo buttons are looked up in it.
     */
    private void press(int button) {
        dialog.getDialog().findViewById(button).performClick();
    }

    @Test
    public void formattingWrapsTheSelectionOrPutsAnEmptyPairAtTheCaret() {
        text.setText("abcdef");
        text.setSelection(2, 4);
        press(R.id.bold);
        // With "cd" selected (2 to 4), bold wraps it in place: "ab<b>cd</b>ef".
        assertEquals("ab<b>cd</b>ef", text.getText().toString());

        text.setSelection(0);
        press(R.id.italic);
        assertEquals("<i></i>ab<b>cd</b>ef", text.getText().toString());
        // With no selection, an empty pair goes in at the caret and the caret lands between the
        // tags, at 3, right after "<i>".
        assertEquals(3, text.getSelectionStart());
    }

    @Test
    public void anImageByAddressGoesInAtTheCaret() {
        text.setText("ab");
        text.setSelection(1);
        press(R.id.photo);
        // Item 0 of the photo menu asks for an address in a second dialog, read on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(" http://renmeto.ru/system/uploads/photos/1.png ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.waitFor("the image tag", () -> text.getText().toString().contains("<img"));
        assertEquals("a<img src='http://renmeto.ru/system/uploads/photos/1.png'/>b", text.getText().toString());
        // The caret ends right after the inserted tag, just before the final "b".
        assertEquals(text.getText().length() - 1, text.getSelectionStart());
    }

    @Test
    public void aPhotoTheCameraGivesNoAddressForIsAnError() {
        press(R.id.photo);
        // Item 2 starts the camera for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_OK with an Intent carrying no data leaves no image address, and the dialog shows
        // the error toast.
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(host.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenClosesTheDialogWhoseCommentHasNowhereToGo() {
        // Recreating the host restores the fragment, which then removes itself; the wait passes
        // once no fragment has the tag.
        Activity recreated = controller.recreate().get();
        Driver.waitFor("the dialog to close", () -> recreated.getFragmentManager().findFragmentByTag("comment") == null);
    }

    /** The device's media store, as far as CommentDialog asks it: the file path of a picked image. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; it is read on
         * every query.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, columns and selection and always answers one row holding path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void anImageFromTheGalleryIsUploadedAndItsTagGoesInAtTheCaretItWasPickedAt() throws IOException {
        File picture = File.createTempFile("picked", ".png");
        // The file gets a few bytes, compared byte for byte with the upload the site records.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        MediaStoreDouble.path = picture.getPath();
        // Registered under the media store authority, so the dialog's query for the picked image
        // reaches MediaStoreDouble.
        Robolectric.setupContentProvider(MediaStoreDouble.class, MediaStore.AUTHORITY);

        text.setText("ab");
        text.setSelection(1);
        press(R.id.photo);
        // Item 1 opens the gallery picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The caret moves after the pick starts; the tag must still go in at 1, where it was when
        // the photo was picked.
        text.setSelection(2);
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

        Driver.waitFor("the uploaded image's tag", () -> text.getText().toString().contains("<img"));
        // The first upload the site recorded; its name gives the address that the tag uses.
        State.Upload upload = Site.state().uploads.values().iterator().next();
        assertArrayEquals(bytes, upload.bytes);
        assertEquals("a<img src='http://uploads.ru/t/" + upload.name + "'/>b", text.getText().toString());
    }
}
