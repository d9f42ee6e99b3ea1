package com.ixdefen.bleep.bleepservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.command.URLCommand;
import com.ixdefen.bleep.models.Bleep;
import com.ixdefen.bleep.models.Globals;
import com.ixdefen.bleep.utils.ACCUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServerJobsTest extends BleepTestCase {

    /**
     * Time log that gates trigger syncs. Tests age it 181 s so that it passes the 180 s check used
     * at the end of this class.
     */
    private static final String THROTTLE = Globals.MULTIPLE_TRIGGER_API_PREVENTION;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private int triggersSince(int mark) throws Exception {
        return Collections.frequency(commandsSince(mark), "TRIGGER RETRIEVAL");
    }

    private List<JSONObject> logsSince(int mark) throws Exception {
        List<JSONObject> logs = bms().getLogs();
        return logs.subList(mark, logs.size());
    }

    @Test
    public void userIdChangesSendOneDeviceUpdateASecondAfterTheLast() throws Exception {
        reachable();
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        int mark = bms().getCommands().size();

        // The update waits: nothing goes out at once, and one UPDATE DEVICE goes out a second
        // later.
        service.setUserId("alice");
        assertTrue(commandsSince(mark).isEmpty());
        advance(1);
        assertEquals(Collections.singletonList("UPDATE DEVICE"), commandsSince(mark));
        assertEquals("alice", bms().getDevices().get("device-1").getString("userid"));
        assertEquals("1.6.1 (9)", bms().getDevices().get("device-1").getString("appversion"));

        // Setting the same id again sends nothing.
        service.setUserId("alice");
        advance(2);
        assertEquals(1, commandsSince(mark).size());

        // Two changes inside the same second bring only one more update, carrying the later id and
        // name.
        service.setUserId("bob");
        service.setUserIdAndName("carol", "Carol");
        advance(2);
        assertEquals(2, commandsSince(mark).size());
        assertEquals("Carol", bms().getDevices().get("device-1").getString("name"));

        // Resetting sends a random 20-character id, also saved under SP_RANDOMUSERID, and an empty
        // name.
        service.resetUserId();
        advance(2);
        assertEquals(3, commandsSince(mark).size());
        String randomId = bms().getDevices().get("device-1").getString("userid");
        assertEquals(20, randomId.length());
        assertEquals(Globals.loadString(app, APIKeyDefineCommand.SP_RANDOMUSERID), randomId);
        assertEquals("", bms().getDevices().get("device-1").getString("name"));
    }

    @Test
    public void triggerSyncStoresTheAccountStartsMonitoringAndRunsFromAlarmAndBoot() throws Exception {
        reachable();
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        service.startBleepDiscovery();
        int mark = bms().getCommands().size();

        // The first activity start syncs once. It stores the account's beacons, rules and
        // communications and the UUIDs to monitor, so a sighting then ranges.
        service.ActivityStarted();
        settle();
        assertEquals(Collections.singletonList("TRIGGER RETRIEVAL"), commandsSince(mark));
        assertEquals("1, 2, 3, 4", Globals.sAccDatabase.getBeacons(UUID, 1, 1).get(0).ruleIds);
        assertEquals(1, Globals.sAccDatabase.getRules(4).get(0).isLive);
        assertEquals("message", Globals.sAccDatabase.getCommunications(4).get(0).type);
        assertEquals(Collections.singletonList(UUID), Arrays.asList(Globals.pUUIDs));
        scan(sighting(2));
        assertEquals(1, broadcasts(BLEepService.INTENT_BLEEP_LIST).size());

        service.ActivityStarted();
        settle();
        assertEquals(1, triggersSince(mark));

        // With the throttle aged past 180 s, sending the scheduled alarm's PendingIntent runs a
        // sync, as does the boot broadcast below.
        ageStamp(THROTTLE, 181);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        settle();
        assertEquals(2, triggersSince(mark));

        ageStamp(THROTTLE, 181);
        // Clearing the alarms first makes the next scheduled alarm the one set up on boot, which
        // repeats daily.
        shadowOf(alarms).getScheduledAlarms().clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(3, triggersSince(mark));
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void code893ForAnUnknownKeyClearsLocalDataAndStopsMonitoring() throws Exception {
        reachable();
        BLEepService.setApiKey(app, "UNKNOWN-KEY");
        startService();
        storeBeacon(1, 1, "");
        monitor();
        Globals.saveStringArray(app, Globals.pUUIDs, "uuids");

        service.ActivityStarted();
        settle();
        assertTrue(Globals.sAccDatabase.getBeacons(UUID, 1, 1).isEmpty());
        assertEquals(0, Globals.pUUIDs.length);
        assertEquals("", Globals.loadString(app, "uuids"));
        scan(sighting(1));
        assertTrue(broadcasts(BLEepService.INTENT_BLEEP_STATUS).isEmpty());
    }

    @Test
    public void arrivalsDeparturesAndExtraLogsArePostedAndSurviveAnActivitySwitch() throws Exception {
        reachable();
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        service.setUserId("alice");
        storeBeacon(1, 1, "");
        monitor();
        int mark = bms().getLogs().size();

        // One sighting followed by seven idle seconds gives an arrival log (exit false) and then a
        // departure log (exit true).
        scan(sighting(1));
        settle();
        advance(7);
        Bleep bleep = new Bleep();
        bleep.setTag("door");
        bleep.setBeaconId(3);
        // The three addExtraLog forms: with a Bleep, its tag and beacon id are logged; without
        // one, the tag is empty and the id is 0; the third form takes the tag and id directly.
        service.addExtraLog(bleep, "tap", "open");
        service.addExtraLog("rating", "5");
        service.addExtraLog("till", 9, "paid", "12.50");
        settle();

        List<String> seen = new ArrayList<String>();
        for (JSONObject log : logsSince(mark)) {
            assertEquals("alice", log.getString("userid"));
            // Each log reads as tag/id/ followed by whichever of exit, type and value it has, for
            // example "door/3/tapopen".
            seen.add(log.getString("beacontag") + "/" + log.getInt("beaconid") + "/" + log.optString("exit") + log.optString("type") + log.optString("value"));
        }
        assertEquals(Arrays.asList("tag1/1/false", "tag1/1/true", "door/3/tapopen", "/0/rating5", "till/9/paid12.50"), seen);
        // times are Singapore's, whatever the device zone
        LocalDateTime arrival = LocalDateTime.parse(logsSince(mark).get(0).getString("time").replace(' ', 'T'));
        assertTrue(Math.abs(Duration.between(arrival, LocalDateTime.now(ZoneId.of("Asia/Singapore"))).getSeconds()) < 60);

        // ActivityCreated is expected to load the pending detection array from preferences, and
        // ActivityPaused to write it back after the test removed it, so the next start posts
        // beacon 7's log.
        prefs().edit().putString("beaconDetectionArray", "[{\"beaconid\":7,\"exit\":\"false\"}]").commit();
        service.ActivityCreated();
        prefs().edit().remove("beaconDetectionArray").commit();
        service.ActivityPaused();
        assertTrue(prefs().getString("beaconDetectionArray", "").contains("\"beaconid\":7"));
        service.ActivityStarted();
        settle();
        List<JSONObject> logs = logsSince(mark);
        assertEquals(7, logs.get(logs.size() - 1).getInt("beaconid"));
    }

    @Test
    public void liveRuleAsksTheServerAtMostOnceAndBroadcastsTheAnswer() throws Exception {
        reachable();
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        service.ActivityStarted();
        settle();
        // Rule 99 is live (last argument 1), points at communication 4, and hangs on a new beacon
        // 5 with minor 3.
        Globals.sAccDatabase.insertRules(99, "1", "4", "0", "0", "0", "0", "0", "", "", 127, "", "", 1);
        storeBeacon(5, 3, "99");
        int mark = bms().getCommands().size();

        // Three scans of minors 1 and 3 are expected to bring only two live communication requests
        // in all.
        scan(sighting(1), sighting(3));
        scan(sighting(1), sighting(3));
        settle();
        scan(sighting(1), sighting(3));
        settle();
        List<String> commands = commandsSince(mark);
        assertEquals(2, Collections.frequency(commands, "GET LIVE COMMUNICATION"));

        Bleep live = null;
        int liveBleeps = 0;
        for (Bleep bleep : takeBleeps()) {
            if (bleep.getRuleId() == 4) {
                live = bleep;
            }
            liveBleeps += bleep.getRuleId() >= 4 ? 1 : 0;
        }
        assertEquals(1, liveBleeps);
        assertEquals(1, live.getBeaconId());
        assertEquals("message", live.getType());
        assertTrue(live.getAtts().contains("Seats free now"));
    }

    @Test
    public void connectivityChangeTestsReachabilityAndRetriesTheCalls() throws Exception {
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        int mark = bms().getCommands().size();

        // Without reachable() first, the connectivity broadcast itself runs the reachability test;
        // once that passes, a sync goes out, and the device update follows a second later.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        advance(1);
        assertTrue(ACCUtils.isNetworkAvailable(app));
        assertEquals(Arrays.asList("TRIGGER RETRIEVAL", "UPDATE DEVICE"), commandsSince(mark));
    }

    @Test
    public void unreachableServerGetsNoRequestsAndIsRetestedEveryFifteenMinutes() throws Exception {
        bms();
        URLCommand.REACH_URL = "127.0.0.2";
        BLEepService.setApiKey(app, SAMPLE_KEY);
        startService();
        int mark = bms().getCommands().size();

        service.ActivityStarted();
        service.addExtraLog("rating", "5");
        settle();
        assertTrue(commandsSince(mark).isEmpty());
        assertTrue(Globals.sAccDatabase.getBeacons(UUID, 1, 1).isEmpty());

        URLCommand.REACH_URL = "127.0.0.1";
        // The retest waits fifteen minutes: at fourteen nothing has gone out, and at fifteen the
        // server is found again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        settle();
        assertTrue(commandsSince(mark).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        advance(1);
        // the log kept while unreachable is posted once the server is back
        assertEquals(Arrays.asList("TRIGGER RETRIEVAL", "DETECT BEACON", "UPDATE DEVICE"), commandsSince(mark));
        List<JSONObject> logs = bms().getLogs();
        assertEquals("rating", logs.get(logs.size() - 1).getString("type"));

        // Nothing is expected to answer on port 1, so this sync fails and the network is marked
        // unavailable. The throttle stamp stays 181 s old, so the failed sync did not renew it.
        URLCommand.HOST_URL = "http://127.0.0.1:1/apiservice/JSONCommand";
        ageStamp(THROTTLE, 181);
        service.callTriggerAPIbgFetch(app);
        settle();
        assertFalse(ACCUtils.isNetworkAvailable(app));
        // the failed request is no answer: the earlier sync's response is not handled again
        assertTrue(Globals.checkBeaconTimeInterval(app, THROTTLE, 180, false));
    }
}
