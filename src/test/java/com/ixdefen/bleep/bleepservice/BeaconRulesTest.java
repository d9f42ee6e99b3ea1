package com.ixdefen.bleep.bleepservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.models.Bleep;
import com.ixdefen.bleep.models.Globals;
import com.radiusnetworks.ibeacon.IBeacon;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BeaconRulesTest extends BleepTestCase {

    /**
     * Formats now, moved by amount units of the Calendar field, in the default zone. For example,
     * ("yyyy-MM-dd", DATE, -1) gives yesterday's date and ("HH:mm", HOUR_OF_DAY, 2) gives the
     * clock two hours ahead.
     */
    private static String shifted(String pattern, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /**
     * Stores a rule on communication 1 with zeros in the limit, duration and exit places, so only
     * the given day mask and the date and time bounds decide whether it holds.
     */
    private static void storeScheduledRule(int id, int days, String startDate, String endDate, String startTime, String endTime) {
        Globals.sAccDatabase.insertRules(id, "1", "1", "0", "0", "0", "0", "0", startDate, endDate, days, startTime, endTime, 0);
    }

    @Test
    public void entryRuleOnStoredBeaconBroadcastsItsCommunicationOncePerStay() {
        startService();
        storeBeacon(1, 1, "1");
        storeRule(1, "-1", "0", "notification");
        monitor();

        // With exit "-1" rule 1 acts as an entry rule: the first sighting brings the beacon list
        // and one Bleep carrying communication 1's type and attributes.
        scan(sighting(1));
        List<Intent> lists = broadcasts(BLEepService.INTENT_BLEEP_LIST);
        assertTrue(lists.get(0).getStringExtra(BLEepService.INTENT_MSG_NAME).contains("Minor: 1"));
        List<Bleep> bleeps = takeBleeps();
        assertEquals(1, bleeps.size());
        assertEquals(1, bleeps.get(0).getBeaconId());
        assertEquals(1, bleeps.get(0).getRuleId());
        assertEquals("notification", bleeps.get(0).getType());
        assertEquals("{\"message\":\"rule 1\"}", bleeps.get(0).getAtts());

        scan(sighting(1));
        assertTrue(takeBleeps().isEmpty());
    }

    @Test
    public void regionEnterStartsRangingAndExitStopsIt() {
        startService();
        monitor();
        scan(sighting(1));
        assertEquals("BLEep detected!\n", broadcasts(BLEepService.INTENT_BLEEP_STATUS).get(0).getStringExtra(BLEepService.INTENT_MSG_NAME));
        assertEquals(1, broadcasts(BLEepService.INTENT_BLEEP_STATE).get(0).getIntExtra(BLEepService.INTENT_MSG_NAME, -1));
        assertEquals(1, broadcasts(BLEepService.INTENT_BLEEP_LIST).size());

        // An empty scan leaves the region: the "no longer in range" text is expected as the third
        // status broadcast, with STATE back at 0, and a further empty scan adds no list.
        scan();
        assertEquals("BLEep is no longer in range!", broadcasts(BLEepService.INTENT_BLEEP_STATUS).get(2).getStringExtra(BLEepService.INTENT_MSG_NAME));
        assertEquals(0, broadcasts(BLEepService.INTENT_BLEEP_STATE).get(1).getIntExtra(BLEepService.INTENT_MSG_NAME, -1));
        scan();
        assertEquals(1, broadcasts(BLEepService.INTENT_BLEEP_LIST).size());
    }

    @Test
    public void discoveryStartsStopsQueuesForSyncAndPausesReactions() {
        startService();
        storeBeacon(1, 1, "1");
        storeRule(1, "0", "0", "message");
        Globals.pUUIDs = new String[]{UUID};

        // With a BMS sync forced, starting discovery is expected not to begin monitoring, so a
        // sighting brings no status at all.
        BLEepService.setForceBmsSync(true);
        service.startBleepDiscovery();
        scan(sighting(1));
        assertTrue(broadcasts(BLEepService.INTENT_BLEEP_STATUS).isEmpty());

        BLEepService.setForceBmsSync(false);
        service.startBleepDiscovery();
        service.pauseBleepDiscovery();
        scan(sighting(1));
        assertEquals(1, broadcasts(BLEepService.INTENT_BLEEP_LIST).size());
        assertTrue(takeBleeps().isEmpty());

        service.resumeBleepDiscovery();
        scan(sighting(1));
        assertEquals(Collections.singletonList(1), takeFiredRules());

        // takeFiredRules above cleared the broadcasts, so the empty STATUS check after stopping
        // covers only these last two scans.
        service.stopBleepDiscovery();
        scan();
        scan(sighting(1));
        assertTrue(broadcasts(BLEepService.INTENT_BLEEP_STATUS).isEmpty());
    }

    @Test
    public void scheduleRulesFollowDaysDatesAndTimesOvernightToo() {
        startService();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so today's bit is 1 on a Sunday
        // and 64 on a Saturday; 127 sets all seven.
        int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        storeBeacon(1, 1, "10, 11, 12, 13, 14, 15, 16");
        Globals.sAccDatabase.insertCommunications(1, "1", "message", "{}");
        storeScheduledRule(10, today, "", "", "", "");
        storeScheduledRule(11, 127 & ~today, "", "", "", "");
        // Rule 12 ended yesterday and rule 13 starts tomorrow, so both miss; rule 14, starting and
        // ending today, shows that the date bounds include the day itself.
        storeScheduledRule(12, 127, "", shifted("yyyy-MM-dd", Calendar.DATE, -1), "", "");
        storeScheduledRule(13, 127, shifted("yyyy-MM-dd", Calendar.DATE, 1), "", "", "");
        storeScheduledRule(14, 127, shifted("yyyy-MM-dd", Calendar.DATE, 0), shifted("yyyy-MM-dd", Calendar.DATE, 0), "", "");
        // overnight window that holds now, and a window that does not
        storeScheduledRule(15, 127, "", "", shifted("HH:mm", Calendar.HOUR_OF_DAY, 2), shifted("HH:mm", Calendar.HOUR_OF_DAY, 1));
        // With now at 10:00, rule 15 runs from 12:00 through midnight to 11:00 and so covers
        // 10:00, while rule 16, 11:00 to 12:00, has not begun.
        storeScheduledRule(16, 127, "", "", shifted("HH:mm", Calendar.HOUR_OF_DAY, 1), shifted("HH:mm", Calendar.HOUR_OF_DAY, 2));
        monitor();

        scan(sighting(1));
        assertEquals(Arrays.asList(10, 14, 15), takeFiredRules());
    }

    @Test
    public void distanceIntervalDurationAndBatteryRules() {
        startService();
        BLEepService.setReportsBatteryLevel(true);
        storeBeacon(1, 1, "20, 21, 22, 23");
        // beacon 2 lies beyond its own 1 m limit
        Globals.sAccDatabase.insertBeacons(2, "1", "1", UUID, "1", "2", "100", "tag2", "20");
        Globals.sAccDatabase.insertCommunications(1, "1", "message", "{}");
        // The aged stamps below show rule 20 allows one firing per 60 s and rule 23 needs a 5 s
        // stay; rules 21 and 22 are expected never to fire here.
        Globals.sAccDatabase.insertRules(20, "1", "1", "0", "0", "60", "0", "0", "", "", 127, "", "", 0);
        Globals.sAccDatabase.insertRules(21, "1", "1", "1", "0", "0", "0", "0", "", "", 127, "", "", 0);
        Globals.sAccDatabase.insertRules(22, "1", "1", "0", "3", "0", "0", "0", "", "", 127, "", "", 0);
        Globals.sAccDatabase.insertRules(23, "1", "1", "0", "0", "0", "5", "0", "", "", 127, "", "", 0);
        monitor();

        // major 0xA001: battery digit 0xA, real major 1
        scan(new IBeacon(UUID, 0xA001, 1, -59, -65), new IBeacon(UUID, 0xA001, 2, -59, -65));
        List<Bleep> bleeps = takeBleeps();
        assertEquals(1, bleeps.size());
        assertEquals(20, bleeps.get(0).getRuleId());
        assertEquals(1, bleeps.get(0).getMajor());
        assertEquals(66f, bleeps.get(0).getBattLevel(), 0f);

        scan(new IBeacon(UUID, 0xA001, 1, -59, -65));
        assertTrue(takeBleeps().isEmpty());

        // A 61 s old interval log passes rule 20's 60 s check, and a 6 s old duration log passes
        // rule 23's 5 s stay, so both fire.
        ageStamp("INT 1 RULE 20", 61);
        ageStamp("DUR 1", 6);
        scan(new IBeacon(UUID, 0xA001, 1, -59, -65));
        assertEquals(Arrays.asList(20, 23), takeFiredRules());
    }

    @Test
    public void onlyTheNearestBeaconIsAnsweredWhenAsked() {
        startService();
        BLEepService.setShouldOnlyRespondToNearest(true);
        storeBeacon(1, 1, "1");
        storeBeacon(2, 2, "2");
        storeRule(1, "0", "0", "message");
        storeRule(2, "0", "0", "message");
        monitor();

        // Both beacons have txPower -59; rssi -60 is stronger than -70, so beacon 2 is the nearer
        // one and only its rule 2 fires.
        scan(new IBeacon(UUID, 1, 1, -59, -70), new IBeacon(UUID, 1, 2, -59, -60));
        assertEquals(Collections.singletonList(2), takeFiredRules());
    }

    @Test
    public void beaconOutFiresOneExitRulePerTypeLongestFirstAndRearmsEntry() {
        startService();
        storeBeacon(1, 1, "1, 2, 3, 4");
        // Beacon 1 gets two exit notification rules with 10 s and 30 s durations (rules 1 and 2),
        // an exit message rule (3) and an entry rule (4); beacon 12 shares entry rule 4.
        storeRule(1, "1", "10", "notification");
        storeRule(2, "1", "30", "notification");
        storeRule(3, "1", "0", "message");
        storeRule(4, "-1", "0", "message");
        storeBeacon(12, 12, "4");
        monitor();

        scan(sighting(1), sighting(12));
        assertEquals(Arrays.asList(4, 4), takeFiredRules());
        ageStamp("DUR 1", 100);
        advance(5);
        // Five seconds after its last sighting beacon 1 is not yet out, so nothing fires; by seven
        // seconds its exit is broadcast.
        scan(sighting(12));
        assertTrue(takeBleeps().isEmpty());
        advance(2);
        List<Intent> exits = broadcasts(BLEepService.INTENT_BLEEP_EXIT);
        assertEquals(1, exits.size());
        Map<?, ?> out = (Map<?, ?>) exits.get(0).getSerializableExtra(BLEepService.INTENT_MSG_NAME);
        assertEquals(Arrays.asList("tag1", 1, 1), Arrays.asList(out.get("tag"), out.get("beaconID"), out.get("minor")));
        // Of the two notification exit rules only the 30 s one fires, along with message rule 3.
        // The exit leaves beacon 1's duration log failing even a zero-second check.
        assertEquals(Arrays.asList(2, 3), takeFiredRules());
        assertFalse(Globals.checkBeaconTimeDuration(app, "DUR 1", 0, false));

        // beacon 12, still in range, keeps its entry rule spent
        scan(sighting(1), sighting(12));
        assertEquals(Collections.singletonList(4), takeFiredRules());
    }

    @Test
    public void timeLogsAreStoredCheckedAndErased() {
        startService();
        service.storeActivityTimestamp("shown");
        assertFalse(service.checkBeaconTimeInterval("shown", 60, false));
        // With the last argument true, an absent label passes and is expected to be stamped, so
        // the next check of it fails.
        assertTrue(service.checkBeaconTimeInterval("fresh", 60, true));
        assertFalse(service.checkBeaconTimeInterval("fresh", 60, true));

        for (String label : new String[]{"INT 1 RULE 2", "ENTRY INT 1 RULE 2", "LIVE INT 1 RULE 2", "DUR 1", "X 1"}) {
            service.storeActivityTimestamp(label);
        }
        service.clearTimeIntervalLogsForBeaconDetection();
        assertTrue(service.checkBeaconTimeInterval("ENTRY INT 1 RULE 2", 60, false));
        assertTrue(service.checkBeaconTimeInterval("LIVE INT 1 RULE 2", 60, false));
        assertFalse(service.checkBeaconTimeInterval("DUR 1", 60, false));
        service.clearTimeLogsWithPrefix("DUR ");
        assertTrue(service.checkBeaconTimeInterval("DUR 1", 60, false));

        service.storeActivityTimestamp("INT 1 RULE 2");
        Bleep bleep = new Bleep();
        bleep.setBeaconId(1);
        bleep.setRuleId(2);
        // eraseTriggerLog clears the "INT <beacon> RULE <rule>" log named from the Bleep's ids,
        // here "INT 1 RULE 2", and leaves other labels such as "X 1".
        service.eraseTriggerLog(bleep);
        assertTrue(service.checkBeaconTimeInterval("INT 1 RULE 2", 60, false));
        assertFalse(service.checkBeaconTimeInterval("X 1", 60, false));
    }
}
