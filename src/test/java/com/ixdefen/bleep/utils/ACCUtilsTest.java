/*
 * Checks the static and instance helpers of ACCUtils under Robolectric. The four tests cover text
 * formatting and checks, stream copying, dialogs and exit, keyboard, touch backgrounds and list
 * sizing, and looking up a media file path and logging a signature hash. MediaProvider stands in
 * for the media store, so getRealPathFromURI has a cursor to read. Each view or dialog test builds
 * its own Activity with setup(), so the views are attached to a resumed screen.
 */
package com.ixdefen.bleep.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdefen.bleep.BleepTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class ACCUtilsTest extends BleepTestCase {

    /** The media store as a gallery app sees it: one image with its file path. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every URI with one row built from its last segment, so ".../42" gives
         * "/sdcard/DCIM/42.jpg". The row has exactly one value, so the caller must project exactly
         * one column, or MatrixCursor rejects the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void textHelpersFormatAndCheck() {
        // 90061 s is 1 day plus 3661 s, which gives "1d 01:01:01". 3661 s alone is 1 h 1 min 1 s,
        // with no day prefix.
        assertEquals("1d 01:01:01", ACCUtils.durationToString(90061));
        assertEquals("01:01:01", ACCUtils.durationToString(3661));
        // getPostedTime takes epoch seconds, so now is divided down from milliseconds. Eight days
        // must read as "1 week ago", so it counts whole weeks.
        long now = System.currentTimeMillis() / 1000;
        ACCUtils utils = new ACCUtils();
        assertEquals("2 hours ago", utils.getPostedTime(now - 7200));
        assertEquals("1 week ago", utils.getPostedTime(now - 8 * 86400));
        assertEquals("30 seconds ago", utils.getPostedTime(now - 30));
        // An address whose domain has no dot is rejected. verifyBlankText is expected true for a
        // single space and false for an empty string.
        assertTrue(ACCUtils.verifyEmail("ann.lee@shop.example.com"));
        assertFalse(ACCUtils.verifyEmail("ann@shop"));
        assertTrue(ACCUtils.verifyBlankText(" "));
        assertFalse(ACCUtils.verifyBlankText(""));

        // Fills 3000 bytes with one value, and the copy must match byte for byte.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ACCUtils.CopyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());

        // a stream that breaks after its first chunk is an error, not a short copy
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(data, 0, 1024), new InputStream() {
            @Override public int read() throws IOException { throw new IOException("stream dropped"); }
        });
        try {
            ACCUtils.CopyStream(broken, new ByteArrayOutputStream());
            fail("a broken copy returned normally");
        } catch (RuntimeException e) {
            assertEquals("stream dropped", e.getCause().getMessage());
        }
    }

    @Test
    public void dialogsShowAndExitFinishesAndGoesHome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ACCUtils.alertNoNetworkConnection(activity);
        // Each helper must show a dialog with the expected title, read through ShadowAlertDialog's
        // latest dialog.
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ACCUtils.alertExit(activity, activity);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Application", shadowOf(exit).getTitle());
        // Pressing the positive button must finish the activity and start an intent in the HOME
        // category. settle runs the posted work before the checks.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void viewHelpersHideKeyboardSwapBackgroundAndFitListHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        // The field is focused and the keyboard shown first, so that hideKeyboard has something to
        // hide.
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        ACCUtils.hideKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        View button = new View(activity);
        // The third argument is shown on ACTION_DOWN, and ACTION_UP restores the second. Both are
        // read back as ColorDrawable colours.
        ACCUtils.createEffectTouch(button, android.R.color.white, android.R.color.black);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(activity.getColor(android.R.color.black), ((ColorDrawable) button.getBackground()).getColor());
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(activity.getColor(android.R.color.white), ((ColorDrawable) button.getBackground()).getColor());

        ListView list = new ListView(activity);
        // Explicit LayoutParams give AutoFitSize an object to write the height into.
        list.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        list.setDividerHeight(2);
        ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(getContext());
                row.setMinimumHeight(100);
                return row;
            }
        };
        new ACCUtils().AutoFitSize(list, rows, 3);
        // An empty adapter must give height 0.
        assertEquals(0, list.getLayoutParams().height);
        rows.addAll("a", "b", "c", "d");
        new ACCUtils().AutoFitSize(list, rows, 3);
        // With four rows and a limit of 3, only three rows are counted, at 93 each, plus 20 and
        // two dividers of 2, for 303 in all.
        assertEquals(3 * 93 + 20 + 2 * 2, list.getLayoutParams().height);
    }

    @Test
    public void deviceHelpersFindMediaPathAndLogSignatureHash() throws Exception {
        // Registering MediaProvider under MediaStore.AUTHORITY makes the image URI's query reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        assertEquals("/sdcard/DCIM/42.jpg", ACCUtils.getRealPathFromURI(activity, image));

        Signature signature = new Signature(new byte[]{1, 2, 3});
        // The package's signatures are replaced with one known signature, so the expected hash can
        // be computed here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        ACCUtils.printHashKey(app);
        // Base64 flag 0 is DEFAULT, which ends with a newline. The logged message must match that
        // exactly, the first entry under the tag "hash key".
        String hash = new String(Base64.encode(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), 0));
        assertEquals(hash, ShadowLog.getLogsForTag("hash key").get(0).msg);
    }
}
