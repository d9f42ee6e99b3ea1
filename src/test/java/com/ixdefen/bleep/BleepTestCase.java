package com.ixdefen.bleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixdefen.bleep.bleepservice.BLEepService;
import com.ixdefen.bleep.command.URLCommand;
import com.ixdefen.bleep.models.Bleep;
import com.ixdefen.bleep.models.Globals;
import com.ixdefen.bleep.utils.ACCUtils;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import bmsstub.BmsStandIn;

/**
 * Runs the service as an app does, under Robolectric, with the BLE and BMS stand-ins. The
 * service keeps static state between runs in one process; each test starts from a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleepTestCase {
    protected static final String UUID = "E6B82B2D-436B-4B96-9E3E-F2B1EA2AA8FB";
    protected static final String SAMPLE_KEY = "SAMPLE-API-KEY";
    private static BmsStandIn bms;

    protected Application app;
    protected ServiceController<BLEepService> controller;
    protected BLEepService service;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(IBeaconManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLEepService.class, "isRegistered", false);
        ReflectionHelpers.setStaticField(BLEepService.class, "iBeaconBound", false);
        ReflectionHelpers.setStaticField(BLEepService.class, "beaconDetectionArray", new JSONArray());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BLEepService.class, "runMap")).clear();
        ACCUtils.becameUnreachable();
        IBeacon.setRssiM(1f);
        IBeacon.setRssiC(0f);
        IBeacon.setAccM(1f);
        IBeacon.setAccC(0f);
        URLCommand.HOST_URL = "http://127.0.0.1/apiservice/JSONCommand";
        URLCommand.REACH_URL = "127.0.0.1";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates the service on a device with Bluetooth LE on, and lets BLE connect. */
    protected BLEepService startService() {
        bluetoothOn();
        controller = Robolectric.buildService(BLEepService.class).create();
        service = controller.get();
        settle();
        return service;
    }

    /** Lets background requests finish and the main looper run what they posted. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.nanoTime() + 20_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle()) && System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, a second at a time. */
    public static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    public static void scan(IBeacon... sightings) {
        IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).onScan(Arrays.asList(sightings));
    }

    /** A sighting of beacon (1, minor) at about 2 m. */
    protected static IBeacon sighting(int minor) {
        return new IBeacon(UUID, 1, minor, -59, -65);
    }

    protected void monitor() {
        Globals.pUUIDs = new String[]{UUID};
        service.startBleepDiscovery();
    }

    protected static void storeBeacon(int id, int minor, String ruleIds) {
        Globals.sAccDatabase.insertBeacons(id, "1", "10", UUID, "1", String.valueOf(minor), "100", "tag" + id, ruleIds);
    }

    /** A rule with communication id equal to its own id, no limits, no interval and every day. */
    protected static void storeRule(int id, String exit, String duration, String type) {
        Globals.sAccDatabase.insertRules(id, "1", String.valueOf(id), "0", "0", "0", duration, exit, "", "", 127, "", "", 0);
        Globals.sAccDatabase.insertCommunications(id, "1", type, "{\"message\":\"rule " + id + "\"}");
    }

    /** Moves a time log back, as if it had been stamped the given seconds ago. */
    protected void ageStamp(String label, int seconds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(label, System.currentTimeMillis() - seconds * 1000L).commit();
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The Bleeps broadcast for the app to show since the last call. */
    @SuppressWarnings("unchecked")
    protected List<Bleep> takeBleeps() {
        List<Bleep> bleeps = new ArrayList<Bleep>();
        for (Intent intent : broadcasts(BLEepService.INTENT_BLEEP_PROCESS)) {
            bleeps.addAll((List<Bleep>) intent.getSerializableExtra(BLEepService.INTENT_BLEEP_PASSED_LIST));
        }
        shadowOf(app).clearBroadcastIntents();
        return bleeps;
    }

    protected List<Integer> takeFiredRules() {
        List<Integer> rules = new ArrayList<Integer>();
        for (Bleep bleep : takeBleeps()) {
            rules.add(bleep.getRuleId());
        }
        return rules;
    }

    /** The BMS stand-in on 127.0.0.1:80, serving the sample account. */
    protected static synchronized BmsStandIn bms() throws Exception {
        if (bms == null) {
            bms = new BmsStandIn("stubs/bms/account.json", 80);
        }
        return bms;
    }

    /** Runs the reachability test against the stand-in, as the connectivity receiver does. */
    protected void reachable() throws Exception {
        bms();
        ACCUtils.runReachabilityTest(app);
        settle();
    }

    protected List<String> commandsSince(int mark) throws Exception {
        List<String> commands = bms().getCommands();
        return commands.subList(mark, commands.size());
    }
}
