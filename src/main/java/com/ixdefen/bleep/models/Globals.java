/*
 * Keeps process-wide static state: fonts, the database handle, beacon UUIDs, user and device ids,
 * and the API key. It persists these values through the default SharedPreferences, and each write
 * helper commits synchronously. The init methods load the static fields from storage. setUserId
 * and setUserName compare against those in-memory values, so the init calls have to run first for
 * the comparisons to see what was saved. Changing the API key clears the local database, the sync
 * time, a throttle timestamp and the stored UUIDs. The timestamp helpers store epoch milliseconds
 * under caller-chosen keys to throttle repeated actions.
 */
package com.ixdefen.bleep.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.database.ACCDatabase;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Globals {

    public static Typeface FONT_REGULAR = null;
    public static Typeface FONT_BOLD = null;
    public static Typeface FONT_ITALIC = null;
    public static Typeface FONT_LIGHT = null;

    public static final int MULTIPLE_TRIGGER_API_PREVENTION_IN_SECONDS = 180;
    /**
     * Used as a preference key for a stored timestamp rather than shown as text; clearLocalDb
     * removes that key through eraseBeaconTime.
     */
    public static final String MULTIPLE_TRIGGER_API_PREVENTION = "DON'T CALL TRIGGER API SO OFTEN";

    /**
     * May still be null when a wipe is asked for; wipeDatabase then only sets needToWipeDatabase.
     */
    public static ACCDatabase sAccDatabase;

    /**
     * Starts empty; loadUUIDs fills it from the "uuids" key and clearLocalDb empties both the
     * field and the stored copy.
     */
    public static String[] pUUIDs = new String[0];
    public static String pUserId = "";
    public static String pUserName = "";
    public static String pDeviceId = "";
    public static String strBeaconStatus ;

    public static String apiValue;

    /**
     * saveStringArray puts this after every item, so ["a","b"] is stored as "a;b;", and split
     * drops the trailing empty piece when reading it back; an item that contains ";" comes back as
     * two items.
     */
    private static final String arrayDelimiter = ";";

    public static String appPackageName;

    /**
     * Set when a wipe is asked for before the database exists.
     */
    public static boolean needToWipeDatabase = false;

    public static void loadUUIDs(Context context) {
        pUUIDs = Globals.loadStringArray(context, "uuids");
    }

    /**
     * Returns an empty array when the key is missing or holds "", which is also what an empty
     * array is saved as.
     */
    private static String[] loadStringArray( Context context, String ident) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        String tempStr = appSharedPrefs.getString(ident, null) ;
        if (tempStr == null ||tempStr.equalsIgnoreCase("")) {
            return new String[0];
        } else {
            return tempStr.split(arrayDelimiter);
        }
    }

    /**
     * An empty array stores "", so loadStringArray reads it back as an empty array.
     */
    public static void saveStringArray( Context context, String[] stringArray, String ident) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
            StringBuilder sb = new StringBuilder();
            for( int i=0; i<stringArray.length; ++i)
                    sb.append(stringArray[i]).append(arrayDelimiter);
            prefsEditor.putString(ident, sb.toString()) ;
            prefsEditor.commit() ;
    }

    public static void initDeviceId(Context context) {
        pDeviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * apiValue becomes "" when no key has been saved.
     */
    public static void initApiKey(Context context) {
        apiValue = loadString(context, APIKeyDefineCommand.SP_APIKEY);
    }

    /**
     * When no user id is stored, calling setUserId with "" lets it fetch or create the random id;
     * because that id is 20 characters and differs from "", it gets saved.
     */
    public static void initUserId(Context context) {
        pUserId = loadString(context, APIKeyDefineCommand.SP_USERID);
        if(pUserId.equalsIgnoreCase("")) {
            Globals.setUserId(context, pUserId);   // call this so that it can init using a randomly assigned user id
        }
    }

    /**
     * Makes the random id once and reuses the stored one after that. The method also clears the
     * user name in memory and in storage, but it does not set pUserId; the caller does that.
     */
    public static String resetUserId(Context context) {
        String RandomlyAssignedUserId = loadString(context, APIKeyDefineCommand.SP_RANDOMUSERID);
        if(RandomlyAssignedUserId.equalsIgnoreCase("")) { // if randomuserid is not assigned before
            RandomlyAssignedUserId = randomStringWithLength(20);
            Globals.saveString(context, APIKeyDefineCommand.SP_RANDOMUSERID, RandomlyAssignedUserId);
        }

        Globals.pUserName = "";
        Globals.saveString(context, APIKeyDefineCommand.SP_USERNAME, pUserName);

        return RandomlyAssignedUserId;
    }

    /**
     * Wipes, then reopens and recreates the table, so the handle can be used again straight away.
     */
    public static void wipeDatabase(Context context) {
        if (Globals.sAccDatabase == null) {
            Globals.needToWipeDatabase = true; // do it later on
        } else {
            Globals.sAccDatabase.wipeDatabase(context);
            Globals.sAccDatabase.openOrCreateLocalDatabase(context);
            Globals.sAccDatabase.createTable();
        }
    }


    /**
     * Clears the database (or marks it for a later wipe), resets the last sync time to "", drops
     * the throttle timestamp and empties the stored UUIDs.
     */
    public static void clearLocalDb(Context context) {
        Globals.wipeDatabase(context);

        Globals.saveString(context, APIKeyDefineCommand.LAST_SYNCED_TIME, "");

        eraseBeaconTime(context, MULTIPLE_TRIGGER_API_PREVENTION);

        Globals.pUUIDs = new String[0];
        saveStringArray(context, pUUIDs, "uuids");
    }

    /**
     * Rereads the stored key instead of trusting apiValue. It returns false and clears nothing
     * when the key is the same. On a new key it clears local data before saving the key.
     */
    public static boolean setApiKey(Context context, String apikey) {
        apiValue = loadString(context, APIKeyDefineCommand.SP_APIKEY);
        if (apiValue.equals(apikey))
            return false;
        clearLocalDb(context);
        apiValue = apikey;
        saveString(context, APIKeyDefineCommand.SP_APIKEY, apiValue);
        return true;
    }

    /**
     * Returns true only when the id differs from the in-memory pUserId and has been saved; an
     * empty id is first replaced by the persistent random id, and userid must not be null.
     */
    public static boolean setUserId(Context context, String userid) {
        if (userid.equalsIgnoreCase("")) { // only assign a random userid when it's empty
            userid = Globals.resetUserId(context);
        }

        if (pUserId.equals(userid) )
            return false;

        pUserId = userid;
        saveString(context, APIKeyDefineCommand.SP_USERID, pUserId);
        return true;
    }

    /**
     * Compares only with the in-memory pUserName, which starts as "".
     */
    public static boolean setUserName(Context context, String username) {
        if (pUserName.equals(username) )
            return false;

        pUserName = username;
        saveString(context, APIKeyDefineCommand.SP_USERNAME, username);
        return true;
    }

    /**
     * Gives "" when the key is missing, so callers test with equalsIgnoreCase("") rather than for
     * null.
     */
    public static String loadString( Context context, String ident) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        return appSharedPrefs.getString(ident, "") ;
    }
    /**
     * commit blocks until the value is written, so it can be read back at once, even from another
     * process start.
     */
    public static void saveString(Context context, String ident, String value) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        prefsEditor.putString(ident, value) ;
        prefsEditor.commit() ;
    }

    public static boolean loadBool( Context context, String ident, boolean def) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        return appSharedPrefs.getBoolean(ident, def) ;
    }
    public static void saveBool(Context context, String ident, boolean value) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        prefsEditor.putBoolean(ident, value) ;
        prefsEditor.commit() ;
    }


    public static int loadInt( Context context, String ident, int def) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        return appSharedPrefs.getInt(ident, def) ;
    }
    public static void saveInt(Context context, String ident, int value) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        prefsEditor.putInt(ident, value) ;
        prefsEditor.commit() ;
    }


    public static float loadFloat( Context context, String ident, float def) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        return appSharedPrefs.getFloat(ident, def) ;
    }
    public static void saveFloat(Context context, String ident, float value) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        prefsEditor.putFloat(ident, value) ;
        prefsEditor.commit() ;
    }

    /**
     * Pins the zone to Singapore whatever the device zone is; for example 12:00:00 UTC gives "…
     * 20:00:00".
     */
    public static String getCurrentDateTimeAsString() {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        GregorianCalendar calendar = new GregorianCalendar();
        sdf.setCalendar( calendar );
        sdf.setTimeZone(TimeZone.getTimeZone("Singapore"));
        return sdf.format(calendar.getTime());
    }

    /**
     * Removes every key that starts with prefix in one commit; an empty prefix matches and removes
     * all keys.
     */
    public static void resetLogsPrefixed(Context context, String prefix) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        Map<String,?> keys = appSharedPrefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            String key = entry.getKey();
            if ( key.startsWith(prefix) ) {
                prefsEditor.remove(key);
            }
        }
        prefsEditor.commit() ;
    }

    /**
     * After removal, both check methods read 0 for this label and treat the next call as a first
     * sighting.
     */
    public static void eraseBeaconTime( Context context, String label) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;

        prefsEditor.remove(label);
        prefsEditor.commit() ;
    }

    /**
     * Returns true only when a stored time exists and at least timeDuration seconds have passed
     * since it. With logThis, any false result stores the current time, so each short check
     * restarts the count. For example, with a time stored at 0 s and a duration of 30: a check at
     * 20 s returns false and moves the stored time to 20 s, and a check at 50 s then sees 30 s and
     * returns true, leaving the time as it is.
     */
    public static boolean checkBeaconTimeDuration(Context context, String label
            , float timeDuration, boolean logThis) { // timeDuration in seconds
            SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;

            long curTime = System.currentTimeMillis();
            long saveTime = appSharedPrefs.getLong(label, 0);

            // The first sighting can never meet the duration, so it only records the start.
            if (saveTime == 0) {
                if (logThis) {
                    prefsEditor.putLong(label, curTime);
                    prefsEditor.commit() ;
                }
                return false; // technically it has just come into view, so how can we have the duration?
            }

            // Integer division truncates, so 29,999 ms counts as 29 seconds.
            int tmpDuration = (int)((curTime - saveTime) /1000); // in seconds
            if (tmpDuration < timeDuration) {
                if (logThis) {
                    prefsEditor.putLong(label, curTime);
                    prefsEditor.commit() ;
                }
                return false;
            }
            return true;
        }

    /**
     * Returns true on the first check and then once per interval. With logThis, each true result
     * stores the current time. For example, with an interval of 180 s: a check 100 s after the
     * stored time returns false and keeps that time, and a check at 200 s returns true and
     * restarts the interval.
     */
    public static boolean checkBeaconTimeInterval(Context context, String label
            , float timeInterval, boolean logThis) { // timeInterval in seconds
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;

        long curTime = System.currentTimeMillis();
        long saveTime = appSharedPrefs.getLong(label, 0);

        if (saveTime == 0) {
            if (logThis) {
                prefsEditor.putLong(label, curTime);
                prefsEditor.commit() ;
            }
            return true;
        }

        int tmpInterval = (int)((curTime - saveTime) /1000); // in seconds
        if (tmpInterval >= timeInterval) {
            if (logThis) {
                prefsEditor.putLong(label, curTime);
                prefsEditor.commit() ;
            }
            return true;
        }
        return false;
    }

    /**
     * Overwrites any earlier time under the label, which restarts both checks for it.
     */
    public static void storeActivityTimestamp(Context context, String label) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit() ;
        long curTime = System.currentTimeMillis();
        prefsEditor.putLong(label, curTime);
        prefsEditor.commit() ;
    }

    /**
     * Formats in the device's default zone and locale; a missing label reads as 0 and prints the
     * epoch start.
     */
    public static String reportBeaconTime(Context context, String label) {
        SharedPreferences appSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context) ;
        long saveTime = appSharedPrefs.getLong(label, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(saveTime);
    }




    static final String ALLOWED_CHARACTERS ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Builds a new Random on each call and picks each of the len characters from the 62 allowed
     * ones.
     */
    static String randomStringWithLength(int len) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random
                    .nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }
}
