/*
 * Drives BLEepService through its lifecycle under Robolectric, using the base case's helpers to
 * start it, monitor a UUID, feed scans and read back the broadcasts it sends. The first test
 * checks what creation does: it replaces a database left by an older schema, records schema
 * version 2, registers a Bluetooth state receiver and schedules a daily alarm. It also checks that
 * a sticky service recreated in a fresh process with a null intent still reports detections. The
 * second test checks that the API key, package name and options come back from storage, and that a
 * new API key empties stored beacons. The third walks through Bluetooth unsupported, off, on and
 * turning off.
 */
package com.ixdefen.bleep.bleepservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.database.ACCDatabase;
import com.ixdefen.bleep.models.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

public class ServiceLifecycleTest extends BleepTestCase {

    /**
     * Gathers the INTENT_MSG_NAME text of every status broadcast recorded so far. Checks use
     * contains or isEmpty on it, so messages from earlier steps stay in the list unless the test
     * clears the recorded broadcasts first.
     */
    private List<String> statuses() {
        List<String> messages = new ArrayList<String>();
        for (Intent intent : broadcasts(BLEepService.INTENT_BLEEP_STATUS)) {
            messages.add(intent.getStringExtra(BLEepService.INTENT_MSG_NAME));
        }
        return messages;
    }

    @Test
    public void lifecycleWipesOldSchemaRegistersBindsSchedulesAndStickyRestartResumes() {
        // This database holds communication 5 and is written before the service starts, as an
        // older install would leave it. The checks after startService expect that row gone and
        // schema version 2 saved.
        ACCDatabase old = new ACCDatabase();
        old.openOrCreateLocalDatabase(app);
        old.createTable();
        old.insertCommunications(5, "1", "message", "{}");
        old.closeDatabase();

        startService();
        assertSame(service, BLEepService.getInstance());
        // onBind must return a BleepBinder whose getService gives the same instance that
        // getInstance reports.
        assertSame(service, ((BLEepService.BleepBinder) service.onBind(new Intent())).getService());
        assertTrue(Globals.sAccDatabase.getCommunications(5).isEmpty());
        assertEquals(2, Globals.loadInt(app, APIKeyDefineCommand.DB_SCHEMA_VERSION, 0));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        // The next scheduled alarm must repeat every AlarmManager.INTERVAL_DAY, which is
        // 86,400,000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The service starts out as START_NOT_STICKY. setServiceStickiness only changes what later
        // onStartCommand calls return, as the recreated service shows below.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        BLEepService.setServiceStickiness(Service.START_STICKY);
        // The UUID list is saved under "uuids" before destroy. The recreated service below is
        // never given monitor(), so its detection rests on what is stored here.
        Globals.saveStringArray(app, new String[]{UUID}, "uuids");
        monitor();

        // Once the service is destroyed, the Bluetooth receiver must be gone and a scan must
        // produce no status at all.
        controller.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        scan(sighting(1));
        assertTrue(statuses().isEmpty());

        // the process is gone; Android recreates the sticky service: onCreate, onStartCommand(null), then BLE connects
        freshProcess();
        // The controller is built by hand instead of through startService, so that onStartCommand
        // can get a null intent, as it does when the system restarts a sticky service.
        controller = Robolectric.buildService(BLEepService.class);
        service = controller.get();
        service.onCreate();
        // The START_STICKY set before freshProcess must still be what onStartCommand returns.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // The stub IBeaconManager delivers onIBeaconServiceConnect through a post to the main
        // looper. Scans are ignored until then, so settle must run before scanning.
        settle();
        scan(sighting(1));
        assertTrue(statuses().contains("BLEep detected!\n"));
    }

    @Test
    public void configurationIsKeptAndAChangedApiKeyWipesLocalData() {
        // setApiKey(app, key) stores a key before start, and setApiKey(app) later reloads it. The
        // beacon stored in between must survive, so reloading the same key does not wipe.
        BLEepService.setApiKey(app, "KEY-1");
        startService();
        storeBeacon(1, 1, "");
        BLEepService.setApiKey(app);
        assertEquals("KEY-1", BLEepService.getApiKey());
        assertEquals(1, Globals.sAccDatabase.getBeacons(UUID, 1, 1).size());

        // A different key through setNewApiKey must drop the stored beacons.
        BLEepService.setNewApiKey("KEY-2");
        assertEquals("KEY-2", BLEepService.getApiKey());
        assertTrue(Globals.sAccDatabase.getBeacons(UUID, 1, 1).isEmpty());

        BLEepService.setAppPackageName("com.example.shop");
        // INTENT_BLEEP_PROCESS is blanked first, so the assertion proves loadAppPackageName
        // rebuilds it as "BLEepProcessIntent_" plus the saved package name.
        BLEepService.INTENT_BLEEP_PROCESS = "";
        BLEepService.loadAppPackageName();
        assertEquals("BLEepProcessIntent_com.example.shop", BLEepService.INTENT_BLEEP_PROCESS);

        BLEepService.setTimeBeforeCountedAsOut(3f);
        BLEepService.setForceBmsSync(true);
        BLEepService.setAmnesia(true);
        // Both static fields are reset before loadOptions, so the assertions prove the setters
        // persisted their values and loadOptions reads them back.
        BLEepService.timeBeforeCountedAsOut = 0f;
        BLEepService.forceBmsSync = false;
        BLEepService.loadOptions();
        assertEquals(3f, BLEepService.timeBeforeCountedAsOut, 0f);
        assertTrue(BLEepService.forceBmsSync);
        assertTrue(BLEepService.getAmnesia());

        // forceBmsSync is turned off again before monitoring. The list broadcast after one
        // sighting must show the distance adjusted by these offsets, printed with two decimals.
        BLEepService.setDistEstOffset(1f, 0f, 2f, 0f);
        BLEepService.setForceBmsSync(false);
        monitor();
        scan(sighting(1));
        String list = broadcasts(BLEepService.INTENT_BLEEP_LIST).get(0).getStringExtra(BLEepService.INTENT_MSG_NAME);
        assertTrue(list.contains("Estimated distance: 3.99 m"));
    }

    @Test
    public void bluetoothStateDrivesBindingAndStatus() {
        // The test app has no FEATURE_BLUETOOTH_LE here, so the stub checkAvailability throws and
        // creation must broadcast the unsupported message.
        controller = Robolectric.buildService(BLEepService.class).create();
        assertTrue(statuses().contains("This device does not support Bluetooth LE."));
        controller.destroy();

        // With LE declared but the adapter off, creation must ask for Bluetooth to be enabled. The
        // recorded broadcasts are cleared first, so the old service's messages cannot satisfy the
        // check.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).clearBroadcastIntents();
        controller = Robolectric.buildService(BLEepService.class).create();
        service = controller.get();
        settle();
        assertTrue(statuses().contains("Please enable Bluetooth LE."));

        // A STATE_ON broadcast must be reported, and afterwards monitoring and scanning must work.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertTrue(statuses().contains("Bluetooth LE is now enabled."));
        monitor();
        scan(sighting(1));
        assertTrue(statuses().contains("BLEep detected!\n"));

        // After TURNING_OFF is reported, the broadcasts are cleared, so the empty check covers
        // only the empty scan that follows.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        settle();
        assertTrue(statuses().contains("Bluetooth LE is currently being switched off."));
        shadowOf(app).clearBroadcastIntents();
        scan();
        assertTrue(statuses().isEmpty());

        // The static tryToEnableBluetooth must leave the default adapter enabled.
        BLEepService.tryToEnableBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
