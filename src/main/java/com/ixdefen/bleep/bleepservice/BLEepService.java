/*
 * Runs as an Android service that binds to the iBeacon manager, monitors a region built from the
 * stored UUIDs and, inside it, ranges beacons, matching them against local database beacons and
 * rules and broadcasting the communications that pass. In the range callback, entry and continuous
 * rules are checked at once, while exit rules wait in a per-beacon timer in runMap and are judged
 * in reflectBeaconOut when no sighting renews it. Arrivals and departures queue in the static
 * beaconDetectionArray until callDetectAPI sends them, and every HTTP reply returns through
 * networkRequestCompleted. Options are static fields mirrored in preferences through appContext,
 * which onCreate or setApiKey must set first.
 */
package com.ixdefen.bleep.bleepservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.command.DetectCommand;
import com.ixdefen.bleep.command.HTTPCommand;
import com.ixdefen.bleep.command.LiveCommCommand;
import com.ixdefen.bleep.command.TriggerCommand;
import com.ixdefen.bleep.command.URLCommand;
import com.ixdefen.bleep.command.UpdateDeviceCommand;
import com.ixdefen.bleep.database.ACCDatabase;
import com.ixdefen.bleep.models.Beacon;
import com.ixdefen.bleep.models.Bleep;
import com.ixdefen.bleep.models.Communication;
import com.ixdefen.bleep.models.DetectRequestData;
import com.ixdefen.bleep.models.DeviceRequestData;
import com.ixdefen.bleep.models.Globals;
import com.ixdefen.bleep.models.Rule;
import com.ixdefen.bleep.models.TriggerRequestData;
import com.ixdefen.bleep.utils.ACCUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SimpleDateFormat is built without a locale in parseDate, parseTime and checkSchedule, which the
 * suppression covers; the class is both the iBeacon consumer that receives onIBeaconServiceConnect
 * and the listener that every HTTP command it sends reports back to.
 */
@SuppressLint("SimpleDateFormat")
public class BLEepService extends Service implements IBeaconConsumer, HTTPCommand.NetworkListener {

    /**
     * Initializations
     */

    // service defaults
    private final static int versionCode = 9;
    /**
     * Sent together with versionCode as the SDK version string in the device request, e.g. "1.6.1
     * (9)".
     */
    private final static String versionName = "1.6.1";
    private final static String TAG = "BLEepService";

    // services
    private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
    /**
     * Set by verifyBluetooth once the availability check runs without a RuntimeException; until
     * then the Bluetooth state receiver ignores every broadcast.
     */
    static private boolean iBeaconAble = false;
    /**
     * Tracks whether this service is bound to the beacon manager, so that bind and unBind in
     * verifyBluetooth, the Bluetooth receiver and onDestroy each happen once per state change.
     */
    static private boolean iBeaconBound = false;
    /**
     * Guards receiver registration in initBLEService and unregistration in onDestroy; being
     * static, it outlives a single service instance.
     */
    static boolean isRegistered = false;

    // service config parameters
    public static boolean reportsBatteryLevel = false;
    /**
     * When true, prepDetectAPI logs only the nearest beacon and treats a change of nearest beacon
     * as leaving the old place, and callDetectAPI adds the WalkOutOfAll flag to each request.
     */
    public static boolean shouldOnlyLogNearest = false;
    /**
     * When true, only the first in-range matched database entry of each ranging pass may fire
     * entry and continuous rules; later entries are still logged for detection unless
     * shouldOnlyLogNearest also holds.
     */
    public static boolean shouldOnlyRespondToNearest = false;
    /**
     * Loaded with a default of true; onCreate turns it into queueStartBleepDiscovery so monitoring
     * begins as soon as the beacon service and UUIDs allow.
     */
    public static boolean autoStart = false;
    /**
     * When true, a fresh start does not begin monitoring from onIBeaconServiceConnect or
     * startBleepDiscovery; the request waits in queueStartBleepDiscovery for a trigger response.
     */
    public static boolean forceBmsSync = false;
    /**
     * Seconds without a ranging sighting before a beacon counts as gone; the exit timer casts it
     * to long before multiplying by 1000, so 2.5 waits 2000 ms.
     */
    public static float timeBeforeCountedAsOut;
    /**
     * Returned from onStartCommand; defaults to Service.START_NOT_STICKY when nothing is stored.
     */
    public static int serviceStickiness;

    // BMS API calls
    private TriggerCommand triggerCommand;
    private DetectCommand detectCommand;
    private UpdateDeviceCommand updateDeviceCommand;
    private LiveCommCommand liveCommCommand;

    // bms app setup status
    boolean triggersRetrieved = false;
    /**
     * Both flags stay false until a matching response reaches networkRequestCompleted, and the
     * server connectivity receiver retries whichever request has not yet succeeded.
     */
    boolean userInfoUpdated = false;

    // timings
    private static final int DICT_NAME_TIME_INT_ENTRY_IN_SECONDS = 31536000;     // per rule
    /**
     * The entry interval above is 31536000 seconds, 365 days, so an entry rule fires once per stay
     * because reflectBeaconOut erases its ENTRY INT keys when the beacon leaves; this 300-second
     * value limits live rule requests to one per five minutes per beacon and rule.
     */
    private static final int DICT_NAME_TIME_INT_LIVE_IN_SECONDS = 300;          // per rule

    // broadcasters
    public static String INTENT_BLEEP_STATUS = "BLEepStatusIntent_" + Globals.appPackageName; // DEFAULT, REPLACED WITH SEPARATE PACKAGENAME SPECIFIC INTENT VIA setAppPackageName()
    /**
     * Like the status name above, these action names get the package name appended, and
     * loadAppPackageName and setAppPackageName rebuild all five, so a receiver only matches if it
     * registers with the name that is current at send time.
     */
    public static String INTENT_BLEEP_LIST = "BLEepListIntent_" + Globals.appPackageName;
    public static String INTENT_BLEEP_STATE = "BLEepStateIntent_" + Globals.appPackageName;
    public static String INTENT_BLEEP_PROCESS = "BLEepProcessIntent_" + Globals.appPackageName;
    public static String INTENT_BLEEP_EXIT = "BLEepExitOnlyIntent_" + Globals.appPackageName;
    /**
     * Every broadcast carries its payload under this extra key, except the process broadcast,
     * which uses INTENT_BLEEP_PASSED_LIST.
     */
    public static final String INTENT_MSG_NAME = "msg";
    public static final String INTENT_BLEEP_PASSED_LIST = "ListofPassedBleeps";
    // bms rule types
    private static final int XTYPE_ENTRY = -1;
    /**
     * Compared with each rule's exit field: entry rules fire once per stay, continuous rules each
     * time their interval allows, and exit rules only when the beacon's timer expires.
     */
    private static final int XTYPE_CONTINUOUS = 0;
    private static final int XTYPE_EXIT = 1;

    // should get rid of this as it can cause complications
    private static Context appContext;

    // monitored regions
    Region monitoredRegion;
    /**
     * Persisted through setIsCurrentlyMonitoringRegions so a sticky restart can tell, through
     * wasMonitoringRegions, whether to resume monitoring.
     */
    boolean isCurrentlyMonitoringRegions = false;
    /**
     * Set when monitoring was asked for but could not start yet, from autoStart, forced sync,
     * missing UUIDs or a RemoteException; a later trigger response or service connection then
     * starts it.
     */
    boolean queueStartBleepDiscovery;
    /**
     * The stored monitoring flag as read in onStartCommand, before that call overwrites the stored
     * value with this instance's state.
     */
    private boolean wasMonitoringRegions;
    /**
     * True when onStartCommand got a null intent, which Android passes when it restarts a sticky
     * service.
     */
    private boolean isStartedBySticky;
    /**
     * While true, ranging still logs detections and renews exit timers, but no rule is evaluated
     * for the beacons seen.
     */
    private boolean isReactionPaused;

    // timers
    final Handler handler = new Handler();
    // we'll keep Runnables with beacon id as key
    static Map<Integer, Runnable> runMap = new HashMap<Integer, Runnable>();

    // current place to de-bounce sending BMS API DetectBeacon
    private String currentPlace = "";
    /**
     * Only used when shouldOnlyLogNearest is on: the tag and id of the beacon last logged as
     * entered; an empty tag with id 0 means there is no current place.
     */
    private int currentPlaceBeaconId = 0;

    // pending detection logs for the Detect BMS API
    private static JSONArray beaconDetectionArray = new JSONArray();

    /**
     * Held statically so setSyncAlarm can cancel the previous daily alarm before scheduling a new
     * one.
     */
    private static PendingIntent syncIntent;
    private static AlarmManager alarmManager;

    // binding
    private final IBinder mBinder = new BleepBinder();

    // singleton
    private static BLEepService sInstance;

    /**
     * Returned from onBind so bound clients can call the public instance methods directly on the
     * running service.
     */
    public class BleepBinder extends Binder {
        public BLEepService getService() {
            return BLEepService.this;
        }
    }

    // public method to get the running instance
    public static BLEepService getInstance() {
        // Set in onCreate and never cleared here, so this is null before the service is first
        // created.
        return sInstance;
    }

    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");

        // Set first so getInstance already works for anything that runs during creation.
        sInstance = this;
        triggerCommand = new TriggerCommand();
        detectCommand = new DetectCommand();
        updateDeviceCommand = new UpdateDeviceCommand();
        liveCommCommand = new LiveCommCommand();
        // Must precede loadOptions and every Globals call below, because the static getters and
        // setters all read appContext.
        appContext = getApplicationContext();

        loadOptions();

        // autoStart only queues the start; monitoring begins in onIBeaconServiceConnect or after a
        // trigger response, once the beacon service is bound and UUIDs are known.
        if (autoStart) {
            queueStartBleepDiscovery = true;
        }
        // Erasing this timestamp clears the rate limit that canTriggerApiBeCalledNow checks, so
        // the first trigger request after creation is not held back by an earlier run.
        Globals.eraseBeaconTime(this, Globals.MULTIPLE_TRIGGER_API_PREVENTION);
        Globals.initApiKey(appContext);
        Globals.initUserId(appContext);
        Globals.initDeviceId(appContext);
        Globals.loadUUIDs(appContext);                          // restore previous known UUIDs so we can restore scanning immediately if the triger API fails

        Globals.resetLogsPrefixed(appContext, "DUR ");  // On launch, we erase the list of beacons whose duration window times we're tracking

        // Runs before initData and initBLEService so the broadcast action names include the saved
        // package name before any status is sent.
        loadAppPackageName();
        // The local database must be open before ranging starts, since the range callback queries
        // beacons, rules and communications from it.
        initData();
        // Binds to the beacon manager, which later calls onIBeaconServiceConnect, and registers
        // the Bluetooth and connectivity receivers.
        initBLEService();

        // schedule a sync
        setSyncAlarm(appContext);
    }

    /**
     * Replaces any earlier sync alarm with an inexact daily repeat whose first run is one day from
     * now; ELAPSED_REALTIME counts time since boot and does not wake the device, so a run due
     * during sleep waits until it wakes.
     */
    static void setSyncAlarm(Context context) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (syncIntent != null) {
                alarmManager.cancel(syncIntent);
        }

        Intent intent = new Intent(context, SyncAlarmReceiver.class);
        // Request code 0 and flags 0 with the same receiver intent yield a matching PendingIntent,
        // so the cancel above removes the alarm set by an earlier call.
        syncIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, syncIntent);
    }


    /**
     * Load options
     */

    public static void loadOptions() {
        // Reads every option back from preferences into the static fields, so values saved by the
        // setters before a restart survive it; appContext must already be set.
        reportsBatteryLevel = getReportsBatteryLevel();
        shouldOnlyLogNearest = getShouldOnlyLogNearest();
        shouldOnlyRespondToNearest = getShouldOnlyRespondToNearest();
        autoStart = getAutoStart();
        forceBmsSync = getForceBmsSync();
        timeBeforeCountedAsOut = getTimeBeforeCountedAsOut();
        serviceStickiness = getServiceStickiness();

        // Calibration floats with defaults 1.0, 0.0, 1.0 and 0.0 go to IBeacon through
        // setDistEstOffset, which also saves them back under the same keys.
        float rssiM = Globals.loadFloat(appContext, APIKeyDefineCommand.SP_RSSIM, 1.0f);
        float rssiC = Globals.loadFloat(appContext, APIKeyDefineCommand.SP_RSSIC, 0.0f);
        float accM = Globals.loadFloat(appContext, APIKeyDefineCommand.SP_ACCM, 1.0f);
        float accC = Globals.loadFloat(appContext, APIKeyDefineCommand.SP_ACCC, 0.0f);
        setDistEstOffset(rssiM, rssiC, accM, accC);
    }

    public static boolean getReportsBatteryLevel() {
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_REPORTSBATTLEVEL, false);
    }

    public static boolean getShouldOnlyLogNearest() {
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_SHOULDONLYLOGNEAREST, false);
    }

    public static boolean getShouldOnlyRespondToNearest() {
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_SHOULDONLYRESPONDTONEAREST, false);
    }

    public static boolean getAutoStart() {
        // Unlike the other flags, autoStart defaults to true, so a fresh install starts discovery
        // without being told to.
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_AUTOSTART, true);
    }

    public static boolean getForceBmsSync() {
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_FORCEBMSSYNC, false);
    }

    public static int getServiceStickiness() {
        // Stored as the int that onStartCommand returns to the system.
        return Globals.loadInt(appContext, APIKeyDefineCommand.SP_STICKINESS, Service.START_NOT_STICKY);
    }

    public static float getTimeBeforeCountedAsOut() {
        // Defaults to 6 seconds of silence before a beacon is counted as out.
        return Globals.loadFloat(appContext, APIKeyDefineCommand.SP_TIMEBEFORECOUNTEDASOUT, 6);
    }

    public static boolean getAmnesia() {
        return Globals.loadBool(appContext, APIKeyDefineCommand.SP_AMNESIA, false);
    }

    public static String getApiKey() {
        return Globals.loadString(appContext, APIKeyDefineCommand.SP_APIKEY);
    }

    // Not named getUserId: a static method of that name clashes with Context's own getUserId().
    public static String getStoredUserId() {
        return Globals.loadString(appContext, APIKeyDefineCommand.SP_USERID);
    }

    /**
     * Set options from calling activity
     */

    public static void setReportsBatteryLevel(boolean yesorno) {
        // Each setter updates the static field at once and persists it, so the new value holds now
        // and is restored by loadOptions on the next creation.
        reportsBatteryLevel = yesorno;
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_REPORTSBATTLEVEL, reportsBatteryLevel);
    }

    public static void setShouldOnlyLogNearest(boolean yesorno) {
        shouldOnlyLogNearest = yesorno;
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_SHOULDONLYLOGNEAREST, shouldOnlyLogNearest);
    }

    public static void setShouldOnlyRespondToNearest(boolean yesorno) {
        shouldOnlyRespondToNearest = yesorno;
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_SHOULDONLYRESPONDTONEAREST, shouldOnlyRespondToNearest);
    }

    public static void setAutoStart(boolean yesorno) {
        autoStart = yesorno;
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_AUTOSTART, autoStart);
    }

    public static void setForceBmsSync(boolean yesorno) {
        forceBmsSync = yesorno;
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_FORCEBMSSYNC, forceBmsSync);
    }

    public static void setTimeBeforeCountedAsOut(float value) {
        // Affects only exit timers posted after the change; runnables already queued keep their
        // old delay until renewed.
        timeBeforeCountedAsOut = value;
        Globals.saveFloat(appContext, APIKeyDefineCommand.SP_TIMEBEFORECOUNTEDASOUT, timeBeforeCountedAsOut);
    }

    public static void setServiceStickiness(int stickyVal) {
        serviceStickiness = stickyVal;
        // Takes effect from the next onStartCommand, which returns the new value.
        Globals.saveInt(appContext, APIKeyDefineCommand.SP_STICKINESS, serviceStickiness);
    }

    public static void setDistEstOffset(float rssiM, float rssiC, float accM, float accC) {
        // Applied to IBeacon globally and saved, so loadOptions restores the same calibration when
        // the service is next created.
        IBeacon.setRssiM(rssiM);
        IBeacon.setRssiC(rssiC);
        IBeacon.setAccM(accM);
        IBeacon.setAccC(accC);

        Globals.saveFloat(appContext, APIKeyDefineCommand.SP_RSSIM, rssiM);
        Globals.saveFloat(appContext, APIKeyDefineCommand.SP_RSSIC, rssiC);
        Globals.saveFloat(appContext, APIKeyDefineCommand.SP_ACCM, accM);
        Globals.saveFloat(appContext, APIKeyDefineCommand.SP_ACCC, accC);
    }

    public static void setAmnesia(boolean yesorno) {
        // Only persisted; getAmnesia reads it back from preferences.
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_AMNESIA, yesorno);
    }

    private void setIsCurrentlyMonitoringRegions(boolean yesorno) {
        isCurrentlyMonitoringRegions = yesorno;
        // Saving here keeps the stored flag current, so onStartCommand on a sticky restart reads
        // whether monitoring was running.
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_WASMONITORINGREGIONS, isCurrentlyMonitoringRegions);
    }

    /**
     * Call this method if you have multiple Activity in your app
     */

    public void ActivityCreated(){
        // Replaces the in-memory detection logs with the copy ActivityPaused saved; nothing
        // changes if none was saved or it fails to parse.
        loadBeaconDetectionArray();
    }

    /**
     * Call this method to check for status update with the BMS
     */

    public void ActivityStarted() {
        // The trigger request is rate-limited by its timestamp key, but pending detection logs are
        // always offered to callDetectAPI, which returns early when there are none or no network.
        if (canTriggerApiBeCalledNow()) {
            callTriggerAPI();
        }
        callDetectAPI();

        //If there's no connection, then run a reachability test
        if(!ACCUtils.isNetworkAvailable(appContext)){
            // Only when ACCUtils reports no network; mReceiverServerConn, registered for
            // ACCUtils.SERVER_CONNECTIVITY_ACTION, is where pending trigger, device and detect
            // calls are retried.
            ACCUtils.runReachabilityTest(appContext);
        }
    }

    private boolean canTriggerApiBeCalledNow() {
        // True when the MULTIPLE_TRIGGER_API_PREVENTION timestamp is older than its interval;
        // storeTime false means checking does not renew it, which networkRequestCompleted does
        // after a trigger response.
        return Globals.checkBeaconTimeInterval(appContext, Globals.MULTIPLE_TRIGGER_API_PREVENTION, Globals.MULTIPLE_TRIGGER_API_PREVENTION_IN_SECONDS, false);
    }

    /**
     * Call this method to save beaconDetectionArray for activity switching to complete
     */

    public void ActivityPaused(){
        // Commits synchronously so the next Activity's ActivityCreated reads the current logs.
        saveBeaconDetectionArray();
    }

    /**
     * Initializes BLE functionality
     */

    private void initBLEService() {
        // Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // BLE scanning needs API 18 (JELLY_BEAN_MR2); on older versions the manager is never
            // bound and iBeaconAble stays false, so Bluetooth state changes are ignored too.
            verifyBluetooth();
        }

        if (!isRegistered) {
            // The static isRegistered flag keeps a second call from registering the three
            // receivers twice; onDestroy unregisters them and clears it.
            registerReceiver(mReceiverBLE, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            isRegistered = true;
            registerReceiver(ACCUtils.mReceiverConn,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(mReceiverServerConn,
                    new IntentFilter(ACCUtils.SERVER_CONNECTIVITY_ACTION));
        }
    }


    /**
     * App package name and API key
     */

    public static void setAppPackageName(String packageName) {
        // Saves and applies the package name, then rebuilds the five action names; receivers
        // listening on the old names stop matching new broadcasts.
        Globals.saveString(appContext, APIKeyDefineCommand.SP_APP_PACKAGE_NAME, packageName);
        Globals.appPackageName = packageName;
        INTENT_BLEEP_STATUS = "BLEepStatusIntent_" + packageName;
        INTENT_BLEEP_LIST = "BLEepListIntent_" + packageName;
        INTENT_BLEEP_STATE = "BLEepStateIntent_" + packageName;
        INTENT_BLEEP_PROCESS = "BLEepProcessIntent_" + packageName;
        INTENT_BLEEP_EXIT = "BLEepExitOnlyIntent_" + packageName;
    }

    public static void loadAppPackageName() {
        // Same as setAppPackageName but reads the saved name back, so the action names end with
        // whatever loadString returns for this key.
        String packageName = Globals.loadString(appContext, APIKeyDefineCommand.SP_APP_PACKAGE_NAME);
        Globals.appPackageName = packageName;
        INTENT_BLEEP_STATUS = "BLEepStatusIntent_" + packageName;
        INTENT_BLEEP_LIST = "BLEepListIntent_" + packageName;
        INTENT_BLEEP_STATE = "BLEepStateIntent_" + packageName;
        INTENT_BLEEP_PROCESS = "BLEepProcessIntent_" + packageName;
        INTENT_BLEEP_EXIT = "BLEepExitOnlyIntent_" + packageName;
    }

    public static void setApiKey(Context context) {
        // An empty stored key is replaced by a placeholder string before it is applied.
        String apiVal = Globals.loadString(context, APIKeyDefineCommand.SP_APIKEY);
        if(apiVal.equalsIgnoreCase("")) {
            apiVal = "YOUR_API_KEY";
        }
        setApiKey(context, apiVal);
    }

    public static void setApiKey(Context context, String apiVal) {
        // Also sets appContext, so calling this before the service exists lets the static option
        // methods reach preferences.
        appContext = context.getApplicationContext();
        Globals.setApiKey(appContext, apiVal);
    }

    public static void setNewApiKey(String apiVal) {
        Globals.setApiKey(appContext, apiVal);
    }

    public static void setNewUserId(String userId) {
        Globals.setUserId(appContext, userId);
    }

    public void setUserId(String userId) {
        // Globals.setUserId returns whether the id changed; only then is the device request
        // rescheduled, and userInfoUpdated is cleared so a connectivity broadcast retries it if it
        // fails.
        if (Globals.setUserId(appContext, userId)) {  // only run device API if userId has changed
            userInfoUpdated = false; // reset flag
            callMemberAPIOverride();
        }
    }

    public void setUserIdAndName(String userId, String userName) {
        // Both setters run before the check, so a change to either one stores both and schedules a
        // single device update.
        boolean isUserIdChanged = Globals.setUserId(appContext, userId);
        boolean isUserNameChanged = Globals.setUserName(appContext, userName);
        if (isUserIdChanged || isUserNameChanged) {  // only run device API if userId or userName has changed
            userInfoUpdated = false; // reset flag
            callMemberAPIOverride();
        }
    }

    public void resetUserId() {
        // An empty id goes through setUserId, so the device update runs only if a non-empty id was
        // stored before.
        setUserId("");
    }

    /**
     * Same rate limit as ActivityStarted, but without flushing detection logs.
     */
    public void callTriggerAPIbgFetch(Context context) {
        if (canTriggerApiBeCalledNow()) {
            callTriggerAPI();
        }
    }

    private void callTriggerAPI() {
        // Cleared first so that if no trigger response arrives, mReceiverServerConn retries the
        // request on the next server connectivity broadcast.
        triggersRetrieved = false;
        TriggerRequestData request = new TriggerRequestData(Globals.apiValue);
        request.context = this;
        triggerCommand.setListener(this);
        // The response comes back through networkRequestCompleted with TRIGGER_REQUEST_STATE.
        triggerCommand.requestTrigger(request);
    }


    /**
     * Delay call Device API to allow deviceUid to update
     */

    Runnable runMemberAPI = new Runnable() {
        public void run() {
            callMemberAPI();
        }
    };

    // Override existing delay/existing call if you do a quick userId -> another quick userId change, this is to prevent us calling the API twice for a new user
    private void callMemberAPIOverride() {
        // Removing the queued runnable first means a burst of user changes, say two within half a
        // second, sends one device request one second after the last change.
        handler.removeCallbacks(runMemberAPI);
        handler.postDelayed(runMemberAPI, 1000);
    }

    private void callMemberAPI() {
        try {
            // Reports device model, stored ids, user name, OS level, SDK version and the host
            // app's versionName and versionCode; a NameNotFoundException for its own package skips
            // the request.
            DeviceRequestData requestData = new DeviceRequestData(
                    Globals.apiValue,
                    "Android: " + Build.MODEL,
                    Globals.pDeviceId,
                    Build.VERSION.SDK_INT + " " + System.getProperty("os.version"),
                    Globals.pUserId,
                    Globals.pUserName,
                    versionName + " (" + versionCode + ")",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")"
                );
            requestData.context = this;
            updateDeviceCommand.setListener(this);
            updateDeviceCommand.requestUpdateDevice(requestData);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // LiveComm
    private void callLiveCommAPI(int ruleid) {
        liveCommCommand.setListener(this);
        // The reply returns as LIVE_COMM_REQUEST_STATE and is broadcast as a single bleep.
        liveCommCommand.writeRequest(this, Globals.apiValue, Globals.pUserId, ruleid);
    }

    /**
     * Time Interval Logging
     */
    public void clearTimeIntervalLogsForBeaconDetection() {
        // Clears the three interval families, INT, ENTRY INT and LIVE INT, so every rule can fire
        // again at the next qualifying sighting; DUR logs are left alone.
        clearTimeIntervalLogForBeaconDetection();
        clearEntryTimeIntervalLogForBeaconDetection();
        clearLiveTimeIntervalLogForBeaconDetection();
    }

    public void clearTimeIntervalLogForBeaconDetection() {
        Globals.resetLogsPrefixed(appContext, "INT ");
    }

    public void clearEntryTimeIntervalLogForBeaconDetection() {
        Globals.resetLogsPrefixed(appContext, "ENTRY INT ");
    }

    public void clearLiveTimeIntervalLogForBeaconDetection() {
        Globals.resetLogsPrefixed(appContext, "LIVE INT ");
    }

    public void clearTimeLogsWithPrefix(String prefix) {
        Globals.resetLogsPrefixed(appContext, prefix);
    }

    public void eraseTriggerLog(Bleep bleep) {
        // Removes only the interval timestamp for this beacon and rule, so its time interval no
        // longer holds the rule back.
        Globals.eraseBeaconTime(appContext, "INT " + bleep.getBeaconId() + " RULE " + bleep.getRuleId());
    }

    /**
     * API METHOD to check if it's been more than a certain duration since key/activity was logged
     *
     * @param activityKey
     * @param timeInt
     */
    public boolean checkBeaconTimeInterval(String activityKey, float timeInt, boolean storeTime) {
        // Wrapper exposing the Globals check to host apps with the service's appContext; callers
        // in this class pass storeTime true with an interval of 0 to record the current time under
        // a key.
        return Globals.checkBeaconTimeInterval(appContext, activityKey, timeInt, storeTime);
    }

    /**
     * API METHOD to store activity/key timestamp
     *
     * @param activityKey
     */
    public void storeActivityTimestamp(String activityKey) {
        Globals.storeActivityTimestamp(appContext, activityKey);
    }

    /**
     * Push Region Arrival/Departure so we can later call Detect BMS API
     */
    private void addBeaconDetectionLog(String beaconTag, int beaconId, String exit) {
        // Builds one log entry stamped with the current time and user id; exit is a string, "true"
        // for leaving and "false" for arriving, and the entry waits in the static array until
        // callDetectAPI sends it.
        String currentDateandTime = Globals.getCurrentDateTimeAsString();
        JSONObject jsonLog = new JSONObject();
        try {
            jsonLog.put(APIKeyDefineCommand.USER_ID, Globals.pUserId);
            jsonLog.put(APIKeyDefineCommand.BEACONTAG, beaconTag);
            jsonLog.put(APIKeyDefineCommand.BEACONID, beaconId);
            jsonLog.put(APIKeyDefineCommand.TIME, currentDateandTime);
            jsonLog.put(APIKeyDefineCommand.EXIT, exit);

            // push into our static beaconDetectionArray
            beaconDetectionArray.put(jsonLog);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call Detect BMS API, and reset beaconDetectionArray
     */
    private void callDetectAPI() {
        // With no pending logs, or while the server is unreachable, no Detect request is sent;
        // the logs wait for the reachable broadcast.
        if (beaconDetectionArray.length() < 1 || !ACCUtils.isNetworkAvailable(this)) {
            return;
        }

        // The payload holds the command, API key and every pending log in one request.
        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put(APIKeyDefineCommand.COMMAND, URLCommand.DETECT_BEACON_COMMAND);
            jsonData.put(APIKeyDefineCommand.APIKEY, Globals.apiValue);
            jsonData.put(APIKeyDefineCommand.LOGS, beaconDetectionArray);

            // if shouldOnlyLogNearest is true, we should also tell the BMS server that the nearest beacon to this device is now out of range
            if (shouldOnlyLogNearest) {
                jsonData.put("WalkOutOfAll", true);
            }

            DetectRequestData request = new DetectRequestData();
            request.context = this;
            detectCommand.setListener(this);
            detectCommand.requestDetect(request, jsonData.toString());
            // A fresh array replaces the sent one right after the request is handed to
            // detectCommand, so logs added afterwards go into the next request.
            beaconDetectionArray = new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save beaconDetectionArray when Activities switch, to maintain state across Activities
     */
    private void saveBeaconDetectionArray() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // Stored under the beaconDetectionArray key in default preferences, where
        // loadBeaconDetectionArray reads it back.
        prefsEditor.putString("beaconDetectionArray", beaconDetectionArray.toString());
        prefsEditor.commit();
    }

    /**
     * Retrieve beaconDetectionArray when Activities switch, to maintain state across Activities
     */
    private void loadBeaconDetectionArray() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String strJson = appSharedPrefs.getString("beaconDetectionArray", null);
        if (strJson == null)
            return;
        try {
            // The saved copy replaces the in-memory array outright; a parse error leaves the
            // current array in place.
            beaconDetectionArray = new JSONArray(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addExtraLog(Bleep bleep, String type, String value) {
        // Uses the bleep's tag and beacon id; the two-argument form below uses an empty tag and id
        // 0.
        addExtraLog(bleep.getTag(), bleep.getBeaconId(), type, value);
    }

    public void addExtraLog(String type, String value) {
        addExtraLog("", 0, type, value);
    }

    /**
     * Extra logs share the detection array with arrival and departure logs and call callDetectAPI
     * at once, so they are sent along with any pending entries whenever the network allows.
     */
    public void addExtraLog(String beaconTag, int beaconId, String type, String value) {
        String currentDateandTime = Globals.getCurrentDateTimeAsString();
        JSONObject jsonLog = new JSONObject();
        try {
            jsonLog.put(APIKeyDefineCommand.USER_ID, Globals.pUserId);
            jsonLog.put(APIKeyDefineCommand.BEACONTAG, beaconTag);
            jsonLog.put(APIKeyDefineCommand.BEACONID, beaconId);
            jsonLog.put(APIKeyDefineCommand.TIME, currentDateandTime);
            jsonLog.put(APIKeyDefineCommand.EXTRA_TYPE, type);
            jsonLog.put(APIKeyDefineCommand.EXTRA_VALUE, value);

            // push into our static beaconDetectionArray
            beaconDetectionArray.put(jsonLog);

            callDetectAPI();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Log Regions to APIs
     */

    private void prepDetectAPI(String beaconTag, int beaconId, boolean isNotNearestBeacon) {
        // Two modes: logging only the nearest beacon behind a shared five-second de-bounce key, or
        // logging every beacon whose DUR log shows it was not already in range.
        if (shouldOnlyLogNearest) {
            if (isNotNearestBeacon) {
                return;
            }

            // de-bounce, ranging can send many detections within a short time to this device
            if (Globals.checkBeaconTimeInterval(this, "PREVENT_SIMUL_DETECTIONS", 5, true)) {
                // we're at a different beacon than our current place
                if (currentPlaceBeaconId != beaconId) {
                    // leave our current place first
                    if (!currentPlace.equalsIgnoreCase("") && currentPlaceBeaconId != 0) {
                        addBeaconDetectionLog(currentPlace, currentPlaceBeaconId, "true");
                    }

                    // we're walking into the nearest beacon
                    currentPlace = beaconTag;
                    currentPlaceBeaconId = beaconId;
                    // Both the departure and this arrival are queued before callDetectAPI, so one
                    // request reports the switch, e.g. moving from beacon 12 to beacon 7 sends an
                    // exit for 12 and an entry for 7.
                    addBeaconDetectionLog(currentPlace, currentPlaceBeaconId, "false");
                    callDetectAPI();
                }
            }
            // else, de-bounce restriction tells us we've already detected this same Beacon just now, so do nothing
        } else {

            // we check if we were already au courant that this beacon is in range by checking its "DUR " time duration log
            if (!(Globals.checkBeaconTimeDuration(this, "DUR " + beaconId, 0, false))) {
                // The range callback renews the DUR log right after this call, so only the first
                // sighting of a stay, or the first after reflectBeaconOut erased DUR, is logged as
                // an arrival.
                addBeaconDetectionLog(beaconTag, beaconId, "false");
                callDetectAPI();
            }
            // else, we've already detected this same Beacon, so do nothing
        }
    }

    private void initData() {
        // A new database object is made on each service creation and published through Globals for
        // the rest of the code.
        Globals.sAccDatabase = new ACCDatabase();

        // Local database schema versioning
        int dbSchemaVersionSaved = Globals.loadInt(this, APIKeyDefineCommand.DB_SCHEMA_VERSION, 0);
        // Any stored version other than 2, including 0 when none is stored, makes clearLocalDb run
        // once and saves 2 so it does not run again.
        int dbSchemaVersionNow = 2;
        if (dbSchemaVersionSaved != dbSchemaVersionNow) {
            Globals.saveInt(this, APIKeyDefineCommand.DB_SCHEMA_VERSION, dbSchemaVersionNow);
            Globals.clearLocalDb(this);
        }

        if (Globals.needToWipeDatabase) {
            Globals.sAccDatabase.wipeDatabase(appContext);
            Globals.needToWipeDatabase = false;
        }

        // Opened after any wipe and before createTable, so the table is created on the wiped
        // database.
        Globals.sAccDatabase.openOrCreateLocalDatabase(appContext);
        Globals.sAccDatabase.createTable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        if (intent == null) {
            isStartedBySticky = true;
        } else {
            isStartedBySticky = false;
        }

        // Read before the save below, which overwrites the stored flag with this instance's
        // current state, so the earlier value survives only in wasMonitoringRegions.
        wasMonitoringRegions = Globals.loadBool(appContext, APIKeyDefineCommand.SP_WASMONITORINGREGIONS, false);
        Globals.saveBool(appContext, APIKeyDefineCommand.SP_WASMONITORINGREGIONS, isCurrentlyMonitoringRegions);

        return serviceStickiness;
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");

        // Receivers are unregistered only if the static flag says they were registered.
        if (isRegistered){
            unregisterReceiver(mReceiverBLE);
            unregisterReceiver(ACCUtils.mReceiverConn);
            unregisterReceiver(mReceiverServerConn);
            isRegistered = false;
        }
        // Pending exit timers and the delayed device update do not outlive the service.
        handler.removeCallbacksAndMessages(null);
        // Clearing the handler keeps a pending exit runnable from calling reflectBeaconOut on a
        // destroyed service, and clearing runMap means the next instance starts fresh timers
        // instead of keep-alives.
        runMap.clear();
        super.onDestroy();
        if (iBeaconBound) {
            iBeaconManager.unBind(this); // avoid service leak crash
            iBeaconBound = false;
        }
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding only hands out the service; it does not start monitoring.
        return mBinder;
    }

    /**
     * Called by the beacon manager once bind completes, and again after each rebind in
     * mReceiverBLE; it installs the range and monitor callbacks and may start monitoring.
     */
    public void onIBeaconServiceConnect() {
        iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region) {

                // An empty ranging result does nothing: it neither renews nor cancels exit timers,
                // which keep counting down.
                if (beacons.size() <= 0) { return; }

                List<IBeacon> iBeaconsList = new ArrayList<IBeacon>(beacons);
                List<IBeacon> shortlistedBeacons = new ArrayList<IBeacon>();
                ArrayList <Bleep> newBeacons = new ArrayList<Bleep>() ;

                // Sorted by estimated distance, nearest first; the loop below relies on this order
                // to treat only the first matched beacon as nearest.
                Collections.sort(iBeaconsList, new Comparator<IBeacon>(){
                    @Override
                    public int compare(IBeacon o1, IBeacon o2) {
                        if (o1.getAccuracy() > o2.getAccuracy()){
                            return 1;
                        } else if (o1.getAccuracy() < o2.getAccuracy()){
                            return -1;
                        }
                        return 0;
                    }
                });

                for (IBeacon beaconiBeacon : iBeaconsList) {
                    // Beacons whose proximity is 0 are dropped before any matching, logging or
                    // timer renewal.
                    if (beaconiBeacon.getProximity() == 0)
                        continue;

                    shortlistedBeacons.add(beaconiBeacon);
                }

                Log.d(TAG, "BLEep devices found!");

                String messages = "";
                // queueIsNotNearestBeacon becomes true once any database entry is within its
                // distance limit and is copied into isNotNearestBeacon only at the end of that
                // entry's pass, so the first in-range entry counts as nearest and every later one
                // does not.
                boolean queueIsNotNearestBeacon = false;

                // we will serially go through our list of beacons to see which of them should be triggered - the first should be the nearest
                boolean isNotNearestBeacon = false;

                for (IBeacon beaconObj : shortlistedBeacons) {
                    // convert our ibeacon-save object into a saveable Bleep object
                    Bleep bleep = new Bleep(beaconObj);
                    int battlevel = 1000;
                    int realmajor = beaconObj.getMajor();
                    String hex = Integer.toHexString(realmajor);

                    if (BLEepService.reportsBatteryLevel) {
                        // A four-digit hex major carries the battery in its first digit, scaled
                        // from 0-15 to 0-100, and the major in the rest: 0xA123 gives (int)(10 x
                        // 6.67) = 66 and major 0x123 = 291; majors below 0x1000 get battery 0 and
                        // keep their major.
                        if (hex.length() == 4) {
                            battlevel = (int) (Integer.parseInt(hex.substring(0, 1), 16) * (100.0f / 15.0f));
                            realmajor = Integer.parseInt(hex.substring(1), 16);   // drop the first hex digit, which holds the battery level
                            bleep.setBattLevel(battlevel);
                            bleep.setMajor(realmajor);
                        } else {
                            bleep.setBattLevel(0.0f);
                        }
                    }

                    // report the iBeacon to the activity and to the user
                    String message = "proximityUUID: \n" + bleep.getProximityUuid()
                                + "\nMajor: " + bleep.getMajor()
                                + "\nMinor: " + bleep.getMinor()
                                + "\nEstimated distance: " + (new DecimalFormat("0.00")).format(bleep.getAccuracy())
                                + " m\nProximity range: " + bleep.getProxString()
                                + "\nRSSI: " + bleep.getRssi();

                    if (BLEepService.reportsBatteryLevel) {
                        message += "\nBattery Level: " + bleep.getBattLevel();
                    }
                    // Every shortlisted beacon is described here, whether or not it matches the
                    // database, and the whole text goes out in one list broadcast at the end.
                    messages +=  (message + "\n\n");

                    double distance = bleep.getAccuracy();

                    // get the beacons from the database with this uuid/major/minor combination
                    // this could be multiple beacons, which is why we're getting a list back
                    ArrayList<Beacon> arrBeacons = Globals.sAccDatabase.getBeacons(bleep.getProximityUuid(), bleep.getMajor(), bleep.getMinor());
                    for (int i = 0; i < arrBeacons.size(); i++) {

                        ArrayList<Bleep> exitBeacons = new ArrayList<Bleep>();

                        String ruleIds = arrBeacons.get(i).ruleIds;
                        // Rule ids are a comma-separated string; blanks after trimming are skipped
                        // below, and a non-numeric id throws NumberFormatException out of the
                        // callback.
                        String[] rules = ruleIds.split(",");

                        String beaconTag = arrBeacons.get(i).tag;
                        int beaconId = Integer.parseInt(arrBeacons.get(i).id);

                        // The shared bleep takes this entry's tag and id, so when one physical
                        // beacon matches several database entries each copy made below carries the
                        // current entry's values.
                        bleep.setTag(beaconTag);
                        bleep.setBeaconId(beaconId);

                        Log.d(TAG, "Matched beacon with tag " + beaconTag + " and id " + beaconId);

                        // validate to see if trigger was within the trigger's acceptable distance range
                        float beaconUpperLimit = Float.parseFloat(arrBeacons.get(i).distanceUpperLimit);
                        // An upper limit of 0 or less disables the beacon-level check; a limit of
                        // 5 with an estimate of 7.2 m marks the beacon too far, which skips
                        // logging, rules and timer renewal for this entry.
                        boolean isBeaconTooFar = false;

                        // first check to see beacon was within our accepted upper limit
                        if (beaconUpperLimit > 0 && distance > beaconUpperLimit) {
                            Log.d(TAG, "Beacon detection " + beaconTag + " ignored because of distance upper limit: " + distance + " > " + beaconUpperLimit);
                            isBeaconTooFar = true;
                        }
                        // should make beaconDetection logs, even if beacon is not actually being reacted to as a bleep
                        else {

                            // Only entries within the beacon-level limit count toward nearness, so
                            // a nearer beacon that is too far does not stop the next one from
                            // being treated as nearest.
                            queueIsNotNearestBeacon = true;

                            // (on first run, beacon tag will have no correspondent timeout runnable in runMap)
                            prepDetectAPI(beaconTag, beaconId, isNotNearestBeacon);
                            // checkBeaconTimeDuration also logs this beacon under "DUR " i.e. this renews the window that we use to measure if someone is currently within range of this beacon
                            Globals.checkBeaconTimeDuration(BLEepService.this, "DUR " + beaconId, 0, true);

                        }

                        // Rules are skipped for non-nearest entries when responding only to the
                        // nearest, while reactions are paused, or when the beacon is too far;
                        // detection logging above has already happened.
                        if (BLEepService.shouldOnlyRespondToNearest && isNotNearestBeacon) {
                            // do nothing
                        } else if (isReactionPaused) {
                            // do nothing
                        } else if (isBeaconTooFar) {
                            // do nothing
                        } else {
                            // loop through each rule ID
                            for (String rule : rules) {
                                rule = rule.trim();

                                ArrayList<Rule> arrRule = new ArrayList<Rule>();

                                // get details for this rule ID
                                if (!rule.equalsIgnoreCase("")) {
                                    // One rule id can return several rule rows, and each is
                                    // processed with its own copy of the bleep.
                                    arrRule = Globals.sAccDatabase.getRules(Integer.parseInt(rule));
                                }

                                // loop through each rule to process
                                for (int j = 0; j < arrRule.size(); j++) {

                                    // Copying keeps each rule's settings separate, since the
                                    // copies are broadcast as distinct list items.
                                    Bleep bleepcopy = new Bleep(bleep);

                                    String ruleId = arrRule.get(j).id;
                                    float disUpperLimit = Float.parseFloat(arrRule.get(j).disUpperLimit);
                                    float disLowerLimit = Float.parseFloat(arrRule.get(j).disLowerLimit);
                                    float timeInterval = Float.parseFloat(arrRule.get(j).timeInterval);
                                    float timeDuration = Float.parseFloat(arrRule.get(j).timeDuration);

                                    // store values in our ibeacon object
                                    bleepcopy.setTimeInt(timeInterval);
                                    bleepcopy.setTimeDur(timeDuration);
                                    bleepcopy.setRuleId(Integer.parseInt(ruleId));

                                    String communicationId = arrRule.get(j).communicationId;
                                    String startDate = arrRule.get(j).startDate;
                                    String endDate = arrRule.get(j).endDate;
                                    int days = arrRule.get(j).days;
                                    String startTime = arrRule.get(j).startTime;
                                    String endTime = arrRule.get(j).endTime;

                                    // store values in our ibeacon object
                                    bleepcopy.setDays(days);
                                    bleepcopy.setStartDate(startDate);
                                    bleepcopy.setEndDate(endDate);
                                    bleepcopy.setStartTime(startTime);
                                    bleepcopy.setEndTime(endTime);

                                    int isLive = arrRule.get(j).isLive;
                                    // store this value in our ibeacon object
                                    bleepcopy.setIsLive(isLive);

                                    // Compared with the XTYPE constants; exit rules skip every
                                    // check in this block and are judged later in
                                    // reflectBeaconOut.
                                    int isExit = Integer.parseInt(arrRule.get(j).exit);

                                    if (isExit != XTYPE_EXIT) {

                                        if (isExit == XTYPE_ENTRY) {

                                            // Until reflectBeaconOut resets ENTRY INT for this
                                            // beacon, the 365-day interval keeps an entry rule
                                            // from firing twice in one stay.
                                            if (!Globals.checkBeaconTimeInterval(BLEepService.this, "ENTRY INT " + beaconId + " RULE " + ruleId, DICT_NAME_TIME_INT_ENTRY_IN_SECONDS, false)) {
                                                Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: has already been responded to at time " + Globals.reportBeaconTime(BLEepService.this, "ENTRY INT " + beaconId + " RULE " + ruleId));
                                                continue;
                                            }

                                        }

                                        // MARK: Rule-level distance measurements
                                        // we'll check against the rule-level distances now
                                        // at the beacon level above, we only check if a beacon was WAY far to ignore detection altogether
                                        // check against the rule's distance limits to see whether we want to react to this beacon or not

                                        if (disLowerLimit > 0 && distance < disLowerLimit) {
                                            // Limits of 0 or below are ignored; with a lower limit
                                            // of 1 and an upper limit of 3, an estimate of 0.5 m
                                            // or 4 m discards this rule while 2 m goes on.
                                            Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: " + distance + " < " + disLowerLimit);
                                            continue;
                                        } else if (disUpperLimit > 0 && distance > disUpperLimit) {
                                            Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: " + distance + " > " + disUpperLimit);
                                            continue;
                                        }

                                        // EXECUTE RULE
                                        if (!checkRuleConditionsTimeAndLiveForBeacon(bleepcopy)) {
                                            continue;
                                        }
                                        // Recording the interval timestamp only after every check
                                        // has passed means a rule blocked by distance or schedule
                                        // can still fire on the next sighting that qualifies.
                                        Globals.checkBeaconTimeInterval(BLEepService.this, "INT " + beaconId + " RULE " + ruleId, 0, true);
                                        if (isExit == XTYPE_ENTRY) {
                                            // Entry rules also record their ENTRY INT key, which
                                            // holds them for the rest of the stay.
                                            Globals.checkBeaconTimeInterval(BLEepService.this, "ENTRY INT " + beaconId + " RULE " + ruleId, 0, true);
                                        }
                                    }

                                    // Exit rules reach this point with no checks, so their
                                    // communications are collected on every sighting and judged
                                    // only when the beacon times out.
                                    ArrayList<Communication> arrCommunication = Globals.sAccDatabase.getCommunications(Integer.parseInt(communicationId));
                                    //loop through each communication
                                    for (int k = 0; k < arrCommunication.size(); k++) {

                                        String typeMessage = arrCommunication.get(k).type;
                                        String attributes = arrCommunication.get(k).attributes;

                                        // we don't want attributes to be empty
                                        if (attributes == null || attributes.length() <= 0) {
                                            // Communications with no attributes are skipped; a
                                            // non-exit rule whose communications all lack them
                                            // sends nothing even though its interval timestamp was
                                            // recorded above.
                                            continue;
                                        }
                                        bleepcopy.setAtts(attributes);
                                        bleepcopy.setType(typeMessage);
                                        Log.d(TAG, "triggering communication... " + attributes);
                                        bleepcopy.setIsExit(isExit);
                                        if (isExit != XTYPE_EXIT) {
                                            // Entry and continuous copies go out together after
                                            // the loop; exit copies stay with this beacon's timer.
                                            newBeacons.add(bleepcopy);
                                        } else {
                                            exitBeacons.add(bleepcopy);
                                        }
                                    }
                                }
                            }

                        }

                        if (!isBeaconTooFar) {
                            // A sighting within timeBeforeCountedAsOut seconds cancels the pending
                            // exit runnable and posts a new one, so with the default 6 s a beacon
                            // seen every second is never counted as out; the new runnable carries
                            // only this pass's exit bleeps.
                            if (runMap.containsKey(beaconId)) {
                                Log.d(TAG, "timer keep alive for beacon tagged " + beaconTag);
                                handler.removeCallbacks(runMap.get(beaconId));
                            } else {
                                Log.d(TAG, "timer start for beacon tagged " + beaconTag);
                            }

                            final String beaconTagF = beaconTag;
                            final int beaconIdF = beaconId;
                            final ArrayList<Bleep> exitBeaconsF = exitBeacons;

                            // Identifying data for the exit broadcast, captured now because the
                            // runnable runs after this pass.
                            final HashMap<String, Object> beaconOutInfo = new HashMap<String, Object>();
                            beaconOutInfo.put("uuid", bleep.getProximityUuid());
                            beaconOutInfo.put("major", bleep.getMajor());
                            beaconOutInfo.put("minor", bleep.getMinor());
                            beaconOutInfo.put("tag", beaconTag);
                            beaconOutInfo.put("beaconID", beaconId);

                            // if there's a timeout runnable in our stack set to fire at some point in the future, remove it, and re-set it so that it's renewed
                            Runnable byeBeacon = new Runnable() {
                                public void run() {
                                    BLEepService.this.reflectBeaconOut(beaconTagF, beaconIdF, exitBeaconsF, beaconOutInfo);
                                    // Removed from runMap after firing so the next sighting starts
                                    // a new timer instead of a keep-alive.
                                    runMap.remove(beaconIdF);
                                }
                            };
                            runMap.put(beaconId, byeBeacon);
                            handler.postDelayed(byeBeacon, (long)timeBeforeCountedAsOut * 1000);
                        }
                        if(queueIsNotNearestBeacon)
                            isNotNearestBeacon = true;
                    }
                }

                if (newBeacons.size() > 0) {
                    // One process broadcast per pass carries every entry and continuous bleep that
                    // passed, in nearest-first order.
                    sendMessages(newBeacons);
                }
                // The list broadcast goes out on every non-empty ranging result, even when nothing
                // matched the database.
                sendBeaconList(messages);
            }
        });

        iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                sendBeaconStatus("BLEep detected!\n");
                try {
                    // Ranging runs only while inside the monitored region; its RemoteException is
                    // swallowed, so a failure leaves monitoring on without ranging.
                    BLEepService.this.iBeaconManager.startRangingBeaconsInRegion(region);
                }
                catch (RemoteException e) {}
            }

            @Override
            public void didExitRegion(Region region) {
                sendBeaconStatus("BLEep is no longer in range!\n");
                try {
                    // With ranging stopped no sighting renews the exit timers, so reflectBeaconOut
                    // runs for every beacon still in runMap once its delay passes.
                    BLEepService.this.iBeaconManager.stopRangingBeaconsInRegion(region);
                    sendBeaconStatus("BLEep is no longer in range!");
                }
                catch (RemoteException e) {}
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                // The raw state int from the library is broadcast unchanged.
                sendBeaconStateSwitch(state);
            }
        });

        // if bms sync, bleep discovery should be manually started by call startBleepDiscovery
        if ((!isStartedBySticky && !forceBmsSync && queueStartBleepDiscovery) || (isStartedBySticky && wasMonitoringRegions)) {
            // Monitoring starts here on a fresh start with a queued request and no forced sync, or
            // on a sticky restart that was monitoring before; otherwise it waits for
            // startBleepDiscovery or a trigger response.
            startMonitoring();
        }
    }

    private boolean decodeDay(int pos,int days){

        // Reads bit pos of days as floor(days / 2^pos) % 2; e.g. days 62, binary 0111110, gives
        // true for pos 1 to 5 and false for 0 and 6.
        int num =(int) Math.floor( days / Math.pow ( 2, pos ));
        num %= 2;

        if(num == 1){
            return true;
        }

        return false;
    }

    private boolean checkWeekday(int days, String beaconTag, int ruleId, boolean isYtd) {
        // 127 has all seven bits set, so every day passes without reading the calendar.
        if (days == 127) { return true; }

        int weekday = new GregorianCalendar().get(Calendar.DAY_OF_WEEK); // 1-7
        // Sunday becomes 0
        weekday -= 1;
        String dayname = "today is";
        if(isYtd) {
            // Stepping back from Sunday (0) gives -1, which wraps to 6, Saturday.
            weekday--;
            if(weekday < 0)
                weekday += 7;
            dayname = "yesterday was";
        }
        // bit n of days marks weekday n as accepted
        // if the current day's bit is not set, we discard

        if (!decodeDay(weekday, days)) {
            Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: wrong day of the week, " + dayname + " " + weekday);
            return false;  // this day is unaccepted
        }
        return true;
    }

    private Date parseDate(String dateTimeStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return parseDateTime(format, dateTimeStr);
    }

    private Date parseTime(String dateTimeStr) {
        // Parsing HH:mm alone yields a Date on the epoch's first day, so comparisons between such
        // values compare only the time of day.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return parseDateTime(format, dateTimeStr);
    }

    /**
     * An empty string yields null without parsing, and a string that fails to parse also yields
     * null after logging, so callers treat both as unset.
     */
    private Date parseDateTime(SimpleDateFormat format, String dateTimeStr) {
        Date parsedDate = null;
        try {
            if (!(dateTimeStr.equalsIgnoreCase(""))) {
                parsedDate = format.parse(dateTimeStr);
            }
        }
        catch (ParseException e) {
            Log.d(TAG, "date/time parse error: " + e);
        }
        return parsedDate;
    }

    /**
     * Applies a rule's date range, time window and weekday mask; a window whose end is earlier
     * than its start, like 22:00-06:00, wraps past midnight, and times are only checked when both
     * start and end are set, otherwise the weekday alone decides. Each failure logs its reason and
     * returns false.
     */
    private boolean checkSchedule( String beaconTag, int ruleId, int days, String startDateStr, String endDateStr, String startTimeStr, String endTimeStr ) {
        if (days == 127 && startDateStr == "" && endDateStr == "" && startTimeStr == "" && endTimeStr == "") { return true; }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        Date startDate = parseDate(startDateStr);
        Date endDate = parseDate(endDateStr);
        Date startTime = parseTime(startTimeStr);
        Date endTime = parseTime(endTimeStr);
        // Today is formatted and parsed back to get its midnight, so comparing with a parsed start
        // or end date ignores the time of day; a start date or end date of today both pass.
        Date dateOnly = parseDate(dateFormat.format(new Date()));

        // start date checks out?
        if (startDate != null) {
            int checkStart = dateOnly.compareTo(startDate);
            if (checkStart == -1) {   // -1 means today is before start date
                Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: today " + dateOnly + " is earlier than start date " + startDateStr);
                return false;
            }
        }

        // end date checks out?
        if (endDate != null) {
            int checkEnd = dateOnly.compareTo(endDate);
            if (checkEnd == 1) {     // 1 means today is AFTER end date
                Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: today " + dateOnly + " is later than end date " + endDateStr);
                return false;
            }
        }

        // check start and end time
        if (startTime != null && endTime != null) {
            // Now is reduced to a time of day the same way as the parsed start and end, e.g. 23:15
            // on any date becomes 23:15 on the epoch day.
            Date timeOnly = parseTime(timeFormat.format(new Date()));

            int checkEndTime_StartTime = endTime.compareTo(startTime);

            // end time is earlier in the day than start time, which means if currentTime > endTime and if currentTime < startTime, we discard
            if (checkEndTime_StartTime == -1) {
                // start time
                int checkStartTime = timeOnly.compareTo(startTime);  // checkStartTime == -1 if now is less than startTime, i.e. NOT INSIDE
                // For a window of 22:00-06:00, 03:00 is before start, then compared with 06:00 and
                // passes, counted against yesterday's weekday; 12:00 is before start and after
                // end, so it is discarded.
                if (checkStartTime == -1) {
                    // we're not inside, so must be inside through end time
                    int checkEndTime = timeOnly.compareTo(endTime);  // checkEndTime == 1 means now is already after endTime, i.e. NOT INSIDE
                    if (checkEndTime == 1) {
                        // time discarded
                        Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: now " + timeOnly + " is outside range " + startTimeStr + " - " + endTimeStr);
                        return false;
                    }


                    // the range started yesterday, so check yesterday's weekday
                    if (!checkWeekday(days, beaconTag, ruleId,true)) {
                        // checkWeekday prints a log for us
                        return false;
                    }
                } else {
                    // we're ahead of startTime here, so must be before end time for tomorrow to be within range

                    Calendar c = new GregorianCalendar();
                    // End time plus one day, e.g. 06:00 on the epoch's second day, so any time
                    // after 22:00 on the epoch day compares as earlier and stays in range.
                    c.setTime(endTime);
                    c.add(Calendar.DATE, 1);
                    Date endTimeTemp = c.getTime();

                    int checkEndTime = timeOnly.compareTo(endTimeTemp);
                    if (checkEndTime == 1) {
                        // time discarded
                        Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: now " + timeOnly + " is outside range " + startTimeStr + " - " + endTimeStr);
                        return false;
                    }
                    // the range started today, so check today's weekday
                    if (!checkWeekday(days, beaconTag, ruleId,false)) {
                        // checkWeekday prints a log for us
                        return false;
                    }
                }
            } else {
                // remove weekdays, if we're within the same day starting today
                if (!checkWeekday(days, beaconTag, ruleId,false)) {
                    return false;
                }

                // start time
                if (startTime != null) {
                    // checkStartTime = -1 (not inside) means timeOnly is before startTime
                    int checkStartTime = timeOnly.compareTo(startTime);
                    // For 09:00-17:00, 08:30 is discarded here and 17:30 below; both bounds are
                    // inclusive, since equal times compare as 0.
                    if (checkStartTime == -1) {
                        // time discarded
                        Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: now " + timeOnly + " is before start time " + startTimeStr);
                        return false;
                    }
                }

                // end time
                if (endTime != null) {
                    // checkEndTime == 1 (not inside) means now is already after endTime
                    int checkEndTime = timeOnly.compareTo(endTime);
                    if (checkEndTime == 1) {
                        // time discarded
                        Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: now " + timeOnly + " is after end time " + endTimeStr);
                        return false;
                    }
                }
            }
        } else {
            // remove weekdays, if we're within the same day starting today
            if (!checkWeekday(days, beaconTag, ruleId,false)) {
                return false;
            }
        }

        return true; // unset dates and times pass
    }

    /**
     * Start and Stop Bleep Discovery
     */

    private void startMonitoring() {
        try {
            // Already monitoring: the queued request is satisfied, so it is cleared.
            if (isCurrentlyMonitoringRegions) {
                queueStartBleepDiscovery = false;
                Log.d(TAG, "Can't start bleep monitoring as it has already started");
                return;
            }

            // With no UUIDs yet the request stays queued; networkRequestCompleted starts
            // monitoring after a trigger response while the queue is set.
            if (Globals.pUUIDs.length < 1) {
                queueStartBleepDiscovery = true;
                Log.d(TAG, "Can't start bleep monitoring as we do not have the list of UUIDs. either it has not yet retrieved the data from the server or no beacons are configured on your BMS account");
                return;
            }

            Log.d(TAG, "start monitoring BLEep devices in region: " + TextUtils.join(" ", Globals.pUUIDs));

            // with several uuids we monitor any uuid; if our array is only 1 uuid, we can use it as proximityUuid
            if (Globals.pUUIDs.length > 1) {
                // Several UUIDs use a region with a null UUID, which matches any beacon; the
                // region name joins a fixed prefix with the API key.
                monitoredRegion = new Region("BLEep" + Globals.apiValue, null, null, null);
            } else if (Globals.pUUIDs.length == 1){
                monitoredRegion = new Region("BLEep" + Globals.apiValue, Globals.pUUIDs[0], null, null);
            }

            // An empty pUUIDs array returned above, so one of the two branches always set
            // monitoredRegion before this call.
            iBeaconManager.startMonitoringBeaconsInRegion(monitoredRegion);

            queueStartBleepDiscovery = false;
            setIsCurrentlyMonitoringRegions(true);
            Log.d(TAG, "start monitoring didn't fail");
        } catch (RemoteException e) {
            Log.d(TAG, "start monitoring failed " + e);
            // A failed start stays queued for the next trigger response or service connection to
            // retry.
            queueStartBleepDiscovery = true;
        }
    }

    private void stopMonitoring() {
        try {
            // Clearing the queue first keeps a later trigger response from restarting monitoring
            // that was just stopped.
            queueStartBleepDiscovery = false;
            if (!isCurrentlyMonitoringRegions) {
                Log.d(TAG, "Can't stop bleep monitoring as it has not started");
                return;
            }

            Log.d(TAG, "stop monitoring BLEep devices in region");

            // Without a region there is nothing to stop, and the monitoring flag is left
            // unchanged.
            if (monitoredRegion == null) { return; }

            iBeaconManager.stopMonitoringBeaconsInRegion(monitoredRegion);

            setIsCurrentlyMonitoringRegions(false);
        } catch (RemoteException e) {
            Log.d(TAG, "stop monitoring failed " + e);
        }
    }

    public void startBleepDiscovery() {
        // With forced sync, starting waits for the next trigger response, whose handling in
        // networkRequestCompleted starts monitoring if the queue is still set.
        if (forceBmsSync) {
            queueStartBleepDiscovery = true;
            Log.d(TAG, "Bleep discovery starting queued to force BMS Sync");
        } else {
            startMonitoring();
        }
    }

    public void stopBleepDiscovery() {
        // Stops region monitoring and drops any queued start request.
        stopMonitoring();
    }

    public void pauseBleepDiscovery() {
        // Pausing leaves monitoring, ranging, detection logs and exit timers running; only rule
        // reactions stop, so exit timers that fire carry no exit rules.
        isReactionPaused = true;
    }

    public void resumeBleepDiscovery() {
        isReactionPaused = false;
    }

    /**
     * Gates a rule in a fixed order: time interval, time duration, schedule for non-live rules,
     * then the live branch; it returns true only for non-live rules that pass, and stores nothing
     * except the LIVE INT timestamp.
     */
    private boolean checkRuleConditionsTimeAndLiveForBeacon(Bleep beacon) {

        int beaconId = beacon.getBeaconId();
        String beaconTag = beacon.getTag();
        float timeInterval = beacon.getTimeInt();
        float timeDuration = beacon.getTimeDur();
        int ruleId = beacon.getRuleId();
        int days = beacon.getDays();
        String startDate = beacon.getStartDate();
        String endDate = beacon.getEndDate();
        String startTime = beacon.getStartTime();
        String endTime = beacon.getEndTime();
        int isLive = beacon.getIsLive();

        // basic checks that we run for time interval, time duration, has this been triggered before
        if (timeInterval > 0 && !Globals.checkBeaconTimeInterval(this, "INT " + beaconId + " RULE " + ruleId, timeInterval, false)) {
            Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: last responded time " + Globals.reportBeaconTime(this, "INT " + beaconId + " RULE " + ruleId) + " is less than " + (timeInterval / 60) + " minutes ago");
            return false;
        }

        // A duration of 120 s asks whether the DUR record for this beacon spans at least two
        // minutes; DUR is erased when the beacon times out, so the count restarts on each stay,
        // and 0 or below skips the check.
        if (timeDuration > 0 && !Globals.checkBeaconTimeDuration(this, "DUR " + beaconId, timeDuration, false)) {
            Log.d(TAG, "Beacon " + beaconTag + " Rule " + ruleId + " discarded: detected since only " + Globals.reportBeaconTime(this, "DUR " + beaconId) + ", for less than " + (timeDuration / 60) + " minutes");
            return false;
        }


        // the schedule applies to non-live rules; live rules are handed to the LiveComm API instead
        if (isLive == 0 && !checkSchedule(beaconTag, ruleId, days, startDate, endDate, startTime, endTime)) {
            return false;
        }

        // Live rules never pass through as local bleeps. They call LiveComm at most once every 300
        // s per beacon and rule, and the reply arrives as LIVE_COMM_REQUEST_STATE in
        // networkRequestCompleted.
        if (isLive == 1) {
            if (Globals.checkBeaconTimeInterval(this, "LIVE INT " + beaconId + " RULE " + ruleId, DICT_NAME_TIME_INT_LIVE_IN_SECONDS, true)) {
                callLiveCommAPI(ruleId);
            }
            return false;
        }

        return true;
    }

    /**
     * Runs from the exit timer when a beacon has gone unseen for timeBeforeCountedAsOut seconds:
     * logs the departure, fires passing exit rules, then clears the beacon's DUR and ENTRY INT
     * state so its next sighting counts as a new arrival.
     */
    private void reflectBeaconOut(String beaconTag, int beaconId, final List<Bleep> exitBeacons, final HashMap<String, Object> beaconOutInfo) {

        Log.d(TAG, "timer end for beacon tagged " + beaconTag);

        // Detect LOGGING API CALL
        if (shouldOnlyLogNearest) {
            // WALK OUT
            if (currentPlaceBeaconId == beaconId) {
                // In nearest-only mode only the current place logs a departure here; any other
                // beacon's departure was logged when the nearest place changed, or it was never
                // logged as entered.
                currentPlace = "";
                currentPlaceBeaconId = 0;
                // we're leaving this nearest place
                addBeaconDetectionLog(beaconTag, beaconId, "true");
                callDetectAPI();
            }

        } else {
            // WALK OUT
            addBeaconDetectionLog(beaconTag, beaconId, "true");
            callDetectAPI();
        }

        // fire exit rules, at most one per communication type, longest time duration first
        ArrayList <Bleep> passedExitBeacons = new ArrayList<Bleep>();
        Set<String> addedExitTypes = new HashSet<String>();

        // Longest time duration first, so where two exit rules share a communication type, the one
        // needing the longer stay wins if it passes; e.g. durations 300 and 60 for the same type
        // send only the 300 one when both pass.
        Collections.sort(exitBeacons, new Comparator<Bleep>(){
            public int compare(Bleep o1, Bleep o2) {
                return (int)(o2.getTimeDur() - o1.getTimeDur());
            }
        });

        for (Bleep beacon : exitBeacons) {
            int ruleId = beacon.getRuleId();
            // basic checks that we run for time interval, time duration, has this been triggered before
            if (!checkRuleConditionsTimeAndLiveForBeacon(beacon)) {
                continue;
            }
            if (!addedExitTypes.contains(beacon.getType())) {
                // Exit rules record their interval only when actually sent; beaconId here is the
                // timed-out beacon's, shared by every bleep in the list.
                Globals.checkBeaconTimeInterval(BLEepService.this, "INT " + beaconId + " RULE " + ruleId, 0, true);
                passedExitBeacons.add(beacon);
                addedExitTypes.add(beacon.getType());
            }

        }

        if (passedExitBeacons.size() > 0) {
            sendMessages(passedExitBeacons);
        }

        // Erased after the exit checks, since those read the DUR record to test time duration.
        Globals.eraseBeaconTime(this, "DUR " + beaconId);
        // Clearing this beacon's ENTRY INT keys lets its entry rules fire again on the next stay.
        Globals.resetLogsPrefixed(this, "ENTRY INT " + beaconId + " RULE ");
        sendBeaconExit(beaconOutInfo);
    }

    /**
     * Send receiver intent
     */

    private void sendMessages(ArrayList <Bleep> newBeacons){
        // The action name is read at send time, so it follows the latest setAppPackageName; the
        // list travels as a Serializable extra.
        Intent messageIntent = new Intent(INTENT_BLEEP_PROCESS);
        Bundle informacion = new Bundle();
        informacion.putSerializable(INTENT_BLEEP_PASSED_LIST, newBeacons);
        messageIntent.putExtras(informacion);

        sendBroadcast(messageIntent);
    }

    private void sendBeaconStateSwitch(int state) {
        Intent dialogIntent = new Intent(INTENT_BLEEP_STATE);
        dialogIntent.putExtra(INTENT_MSG_NAME, state);
        sendBroadcast(dialogIntent);
    }

    private void sendBeaconStatus(String msg) {
        Intent beaconIntent = new Intent(INTENT_BLEEP_STATUS);
        beaconIntent.putExtra(INTENT_MSG_NAME, msg);
        sendBroadcast(beaconIntent);
    }

    private void sendBeaconExit(HashMap<String, Object> beaconOutInfo) {
        Intent beaconIntent = new Intent(INTENT_BLEEP_EXIT);
        // The HashMap is put as a Serializable extra under msg, with uuid, major, minor, tag and
        // beaconID keys.
        beaconIntent.putExtra(INTENT_MSG_NAME, beaconOutInfo);
        sendBroadcast(beaconIntent);
    }

    private void sendBeaconList(String msg) {
        Intent beaconIntent = new Intent(INTENT_BLEEP_LIST);
        beaconIntent.putExtra(INTENT_MSG_NAME, msg);
        sendBroadcast(beaconIntent);
    }

    /**
     * Broadcast receivers
     */

    BroadcastReceiver mReceiverServerConn = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // On each server connectivity broadcast, retries the trigger request if none has
            // succeeded and the rate limit allows, reschedules the device update if it has not
            // succeeded, and flushes detection logs.
            if(!triggersRetrieved && canTriggerApiBeCalledNow()){
                callTriggerAPI();
            }
            if(!userInfoUpdated) {
                callMemberAPIOverride();
            }
            callDetectAPI();
        }
    };

    BroadcastReceiver mReceiverBLE = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored until verifyBluetooth has run without a RuntimeException, so devices where
            // that check failed never bind here.
            if (!BLEepService.iBeaconAble) {
                return;
            }

            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "bluetooth turning off");
                    if (BLEepService.iBeaconBound) {
                        // Unbinds as Bluetooth turns off; turning it on binds again, which makes
                        // the manager call onIBeaconServiceConnect and install the callbacks
                        // afresh.
                        BLEepService.this.iBeaconManager.unBind(BLEepService.this);
                        BLEepService.iBeaconBound = false;
                        sendBeaconStatus("Bluetooth LE is currently being switched off.");
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                    sendBeaconStatus("Please enable Bluetooth LE.");
                    break;

                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "bluetooth now on");
                    if (!BLEepService.iBeaconBound) {
                        BLEepService.this.iBeaconManager.bind(BLEepService.this);
                        BLEepService.iBeaconBound = true;
                        sendBeaconStatus("Bluetooth LE is now enabled.");
                    }
                    break;
            }
        }
    };

    private void verifyBluetooth() {
        try {
            // When BLE is present but off, the service stays unbound and iBeaconAble still becomes
            // true, so switching Bluetooth on later binds through mReceiverBLE.
            if (!IBeaconManager.getInstanceForApplication(this).checkAvailability()) {
                Log.d(TAG, "This device does not enable Bluetooth LE.");
                sendBeaconStatus("Please enable Bluetooth LE.");
            } else {
                iBeaconManager.bind(this);
                iBeaconBound = true;
            }
            iBeaconAble = true;
        } catch (RuntimeException e) {
            // Reached when the availability check or bind throws; iBeaconAble then stays false, so
            // Bluetooth state changes are ignored.
            Log.d(TAG, "This device does not support Bluetooth LE.");
            sendBeaconStatus("This device does not support Bluetooth LE.");
        }
    }

    /**
     * API calls
     */

    @Override
    public void networkRequestCompleted(String result, int requestState) {

        // Null results and the NetworkUnavailable marker are dropped, leaving triggersRetrieved
        // and userInfoUpdated false for mReceiverServerConn to retry.
        if(result!=null && !result.equalsIgnoreCase("NetworkUnavailable")){
            if(requestState == HTTPCommand.TRIGGER_REQUEST_STATE) {
                // The parsed value picks the action: 1 starts monitoring if queued, 2 restarts it,
                // 3 stops it, 4 clears the local database and stops it, and any other value starts
                // it if queued on a fresh start or if it was running before a sticky restart.
                int whatNeedsToBeDone = triggerCommand.parseTrigger(result);
                if (whatNeedsToBeDone == 1) {
                    if (queueStartBleepDiscovery) {
                        startMonitoring();
                    }
                }
                else if (whatNeedsToBeDone == 2) {
                    stopMonitoring();
                    startMonitoring();
                }
                else if (whatNeedsToBeDone == 3) {
                    stopMonitoring();
                }
                else if (whatNeedsToBeDone == 4) {
                    Globals.clearLocalDb(this);
                    stopMonitoring();
                }

                // otherwise start monitoring if it was queued, or if it was running before a sticky restart
                else if ((!isStartedBySticky && !isCurrentlyMonitoringRegions && queueStartBleepDiscovery) || (isStartedBySticky && wasMonitoringRegions)) {
                    startMonitoring();
                }

                // Any trigger response that reaches this point counts as retrieved and renews the
                // rate-limit timestamp that canTriggerApiBeCalledNow checks.
                triggersRetrieved = true;
                Globals.storeActivityTimestamp(this, Globals.MULTIPLE_TRIGGER_API_PREVENTION);
            }
            else if(requestState == HTTPCommand.MEMBER_REQUEST_STATE) {
                updateDeviceCommand.parseDevice(result);
                userInfoUpdated = true;
            }
            else if(requestState == HTTPCommand.DETECT_REQUEST_STATE) {
                detectCommand.parseDetect(result);
            }
            else if(requestState == HTTPCommand.LIVE_COMM_REQUEST_STATE) {
                Bleep liveBleep = liveCommCommand.parseResult(result);
                // A null parse result sends nothing; otherwise the live bleep goes out through the
                // same process broadcast as local rules.
                if(liveBleep == null){
                    return;
                }
                ArrayList <Bleep> liveBeacons = new ArrayList<Bleep>() ;
                liveBeacons.add(liveBleep);
                sendMessages(liveBeacons);
            }
        }
    }

    public static void tryToEnableBluetooth() {
        try {
            // getDefaultAdapter returns null on a device without Bluetooth; the resulting
            // NullPointerException is a RuntimeException and is caught below, as is a
            // SecurityException if the permission is missing.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "This device does not support Bluetooth LE. " + e.getStackTrace());
        }
    }
}
