/*
 * Static helpers for an Android app: keyboard, dialog and touch-feedback UI helpers, list height
 * fitting, duration and relative-time formatting, email and blank-text checks, gallery path
 * lookup, signature hash logging, and a cached server reachability flag. Reachability runs through
 * shared static state: mReceiverConn reacts to connectivity broadcasts by calling
 * runReachabilityTest, whose pass callback clears any pending retry and marks the server
 * reachable, and whose fail callback schedules a retry on handlerReach and marks it unreachable.
 * isNetworkAvailable only reads the cached flag, so it returns false until a test has passed.
 */
package com.ixdefen.bleep.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdefen.bleep.command.URLCommand;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ACCUtils {

    private static final String TAG = "BLEepService ACCUtils";

    /**
     * Action of the broadcast sent by becameReachable, and only when the flag flips from false to
     * true.
     */
    public static final String SERVER_CONNECTIVITY_ACTION = "connectiontobmsserver";
    /**
     * Written only by becameReachable and becameUnreachable and read by isNetworkAvailable. It
     * starts false.
     */
    private static boolean isReachable = false;
    /**
     * Main-looper handler that holds the delayed retry. Both the pass path and
     * startServerReachCheckLoop clear all of its pending callbacks first, so this class leaves at
     * most one retry queued.
     */
    static final Handler handlerReach = new Handler(Looper.getMainLooper());

    // 15 min in milliseconds
    static final int serverReachCheckLoopInterval = 15 * 60 * 1000;

    //Hides numpad/Related to activity (TextBox)
    public static void hideKeyboard(Context context) {
        // The context must be an Activity with a focused view, because the next line casts it and
        // reads the window token of the current focus.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((Activity) context).getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Copies in 1024-byte chunks until end of stream. Any exception ends the copy and
                // reaches the caller as a RuntimeException, and neither stream is closed here.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The context is ignored. The result is the outcome of the last reachability test, not a live
     * connectivity query.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isReachable;
    }

    /**
     * alertNoNetworkConnection - To alert message when there is no signal
     */
    public static void alertNoNetworkConnection(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("No Internet Connection");
        // Because the dialog is not cancelable, only the button closes it, and that button just
        // dismisses the dialog.
        alert.setMessage("No connection available. Please check your internet settings").setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alert.show();
    }

    /**
     * alert - To alert message and exit the activity
     */
    public static void alertExit(final Context context, final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Exit Application");
        alert.setMessage("Do you want to exit the application?").setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes both the dialog's context and the activity through, so the
                        // activity is finished and the home screen is launched.
                        exitApplication(context, activity);
                    }
                });
        alert.show();
    }

    /**
     * exitApplication
     * #Exits the activity
     **/
    public static void exitApplication(Context context, final Activity activity) {
        // Finishes the activity and then opens the home screen. FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work even when the context is not an Activity.
        activity.finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void createEffectTouch(View v, final int inActiveDrawble,
                                         final int activeDrawble) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(activeDrawble);
                }
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(inActiveDrawble);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs after the background swap.
                return false;
            }

        });
    }

    @SuppressLint("DefaultLocale")
    public static String durationToString(int duration) {
        // Duration is in seconds. For example, 90061 gives d=1, h=1, m=1, s=1 and "1d 01:01:01",
        // while 3725 gives "01:02:05" with no day part.
        int d = duration / 86400;
        int h = (duration % 86400) / 3600;
        int m = (duration % 3600) / 60;
        int s = duration % 60;
        String strLength;
        if (d == 0) {
            strLength = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            strLength = String.format("%dd %02d:%02d:%02d", d, h, m, s);
        }

        return strLength;
    }

    public static boolean verifyEmail(String email) {
        String fReg = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.matches(fReg, email);
    }

    /**
     * verifyBlankText -  To check for empty characters in the param.
     */
    public static boolean verifyBlankText(String text) {
        // Only the length is checked, so a string of spaces counts as non-blank.
        if (text.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Property for server connectivity
    public static BroadcastReceiver mReceiverConn = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.w(TAG, "Network Type Changed");
            ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network must be connected and available. Otherwise the flag is cleared
            // without scheduling a retry, and the next connectivity broadcast starts a new test.
            NetworkInfo activeNetInfo = conectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {
                Log.d(TAG, "Active Network Type : " + activeNetInfo.getTypeName());
                runReachabilityTest(context);
            } else {
                becameUnreachable();
            }
        }
    };

    public static void runReachabilityTest(final Context context) {
        // Probes URLCommand.REACH_URL. On failure the retry is scheduled before the flag is
        // cleared, so failures keep re-arming a 15-minute retry until a test passes.
        new ReachabilityTest(context, URLCommand.REACH_URL, 80, 2000, new ReachabilityTest.Callback() {
                    @Override
                    public void onReachabilityTestPassed() {
                        // Cancels any queued retry so the loop stops once the server answers.
                        handlerReach.removeCallbacksAndMessages(null);
                        becameReachable(context);
                    }

                    @Override
                    public void onReachabilityTestFailed() {
                        startServerReachCheckLoop(context);
                        becameUnreachable();
                    }
                }
        ).execute();
    }

    public static void startServerReachCheckLoop(final Context context) {
        // Drops any earlier retry so repeated failures replace the pending run instead of stacking
        // new ones.
        handlerReach.removeCallbacksAndMessages(null);
        final Runnable checkServerReach = new Runnable() {
            @Override
            public void run() {
                runReachabilityTest(context);
            }
        };
        // Posts a single delayed run, not a repeating one. The loop continues only because a
        // failed test calls this method again.
        handlerReach.postDelayed(checkServerReach, serverReachCheckLoopInterval);
    }

    private static void becameReachable(Context context) {
        Log.d(TAG, "Network: BLEep server reachable");
        // Only the false-to-true transition broadcasts, so repeated passes stay silent.
        // becameUnreachable sends no broadcast.
        if (!isReachable) {
            isReachable = true;
            Log.d(TAG, "Network: BLEep server became reachable");
            Intent messageIntent = new Intent(SERVER_CONNECTIVITY_ACTION);
            context.sendBroadcast(messageIntent);
        }
    }

    public static void becameUnreachable() {
        Log.d(TAG, "Network: BLEep server unreachable");
        if (isReachable) {
            isReachable = false;
            Log.d(TAG, "Network: BLEep server became unreachable");
        }
    }

    //get the real path from the uri that is get of chosen image from Gallery for Upload image
    public static String getRealPathFromURI(Activity context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // The activity manages the cursor, so it is not closed here. The DATA column of the first
        // row is returned, which needs the query to return at least one row.
        Cursor cursor = context.managedQuery(contentUri, proj, null, null,
                null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Sizes the list to show at most numItem rows. For example, with 5 items, numItem 3 and rows
     * measured at 100 each, the sum is 300, capped to 3*93=279, then +20 because more items exist,
     * plus two divider heights.
     */
    public void AutoFitSize(ListView lv, ArrayAdapter<String> arrayAdapter,
                            int numItem) {
        ListAdapter mAdapter = arrayAdapter;

        int totalHeight = 0;
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // With no items the list collapses to height 0 and nothing is measured.
        if (arrayAdapter.isEmpty()) {
            params.height = 0;
            lv.setLayoutParams(params);
            lv.requestLayout();
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(),
                View.MeasureSpec.AT_MOST);
        // num is the smaller of the item count and numItem.
        int num = (mAdapter.getCount() > numItem) ? numItem : mAdapter
                .getCount();
        for (int i = 0; i < num; i++) {
            View listItem = mAdapter.getView(i, null, lv);

            // Each row is measured against the list's current width as an upper bound, with
            // unlimited height, to get its natural height.
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        if (totalHeight > num * 93)
            totalHeight = num * 93;

        if (mAdapter.getCount() > numItem) {
            totalHeight += 20;
        }

        params.height = totalHeight
                + (lv.getDividerHeight() * (num - 1));
        lv.setLayoutParams(params);
        lv.requestLayout();

        return;
    }

    /**
     * Turns an epoch timestamp in seconds into a coarse "N units ago" string. Months count as 31
     * days and years as 365 days, and each unit is floored.
     */
    public String getPostedTime(long timestamp) {
        String result = "";
        long timenow = 0;
        long timeset = 0;

        Calendar c = Calendar.getInstance();
        timenow = c.getTimeInMillis();
        // Converts now to seconds, so timestamp must be in epoch seconds for the difference to be
        // an age in seconds.
        timeset = ((timenow / 1000) - timestamp);

        if (timeset > (365 * 24 * 3600)) {
            timeset = timeset / (365 * 24 * 3600);
            if (timeset > 1) {
                result = Long.toString(timeset) + " years ago";
            } else {
                result = Long.toString(timeset) + " year ago";
            }
        } else if (timeset > (31 * 24 * 3600)) {
            timeset = timeset / (31 * 24 * 3600);
            if (timeset > 1) {
                result = Long.toString(timeset) + " months ago";
            } else {
                result = Long.toString(timeset) + " month ago";
            }
        } else if (timeset > (7 * 24 * 3600)) {
            timeset = timeset / (7 * 24 * 3600);
            if (timeset > 1) {
                result = Long.toString(timeset) + " weeks ago";
            } else {
                result = Long.toString(timeset) + " week ago";
            }
        } else if (timeset > (24 * 3600)) {
            timeset = timeset / (24 * 3600);
            if (timeset > 1) {
                result = Long.toString(timeset) + " days ago";
            } else {
                result = Long.toString(timeset) + " day ago";
            }
        } else if (timeset > 3600) {
            timeset = timeset / 3600;
            if (timeset > 1) {
                result = Long.toString(timeset) + " hours ago";
            } else {
                result = Long.toString(timeset) + " hour ago";
            }
        } else if (timeset > 60) {
            timeset = timeset / 60;
            if (timeset > 1) {
                result = Long.toString(timeset) + " minutes ago";
            } else {
                result = Long.toString(timeset) + " minute ago";
            }
        } else {
            // Ages of 60 seconds or less, including 1, always use the plural "seconds".
            result = Long.toString(timeset) + " seconds ago";
        }

        return result;
    }

    public static void printHashKey(Context context) {

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" names SHA-1. One digest is computed and logged at error level for each
                // signing certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline. Both lookup and digest failures
                // are ignored.
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("hash key", hashKey);
            }
        } catch (PackageManager.NameNotFoundException e1) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

}
