/*
 * Feeds hand-built server answers to TriggerCommand.parseTrigger on a fresh local database. It
 * reads the code returned, the stored beacon, the last-sync time, and the UUID list in Globals and
 * in preferences.
 */
package com.ixdefen.bleep.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.database.ACCDatabase;
import com.ixdefen.bleep.models.Globals;

import org.junit.Test;

public class TriggerCommandTest extends BleepTestCase {

    /**
     * Builds a successful answer with one beacon (ID 3, major 1, minor 2, RuleIDs 5 and 6) and no
     * rules or communications. uuids goes in raw between the brackets, so callers pass quoted,
     * comma-separated strings, and "" gives an empty list.
     */
    private static String answer(String uuids) {
        return "{\"meta\":{\"code\":200,\"status\":\"TRUE\"},\"data\":{"
                + "\"Beacons\":[{\"ID\":\"3\",\"Status\":\"1\",\"DistanceUpperLimit\":\"0\",\"UUID\":\"" + UUID + "\","
                + "\"Major\":\"1\",\"Minor\":\"2\",\"BatteryLevel\":\"\",\"Tag\":\"t\",\"RuleIDs\":[5,6]}],"
                + "\"Rules\":[],\"Communications\":[],\"UUIDs\":[" + uuids + "]}}";
    }

    @Test
    public void parseTriggerStoresDataAndSaysHowMonitoringChanges() {
        Globals.sAccDatabase = new ACCDatabase();
        Globals.sAccDatabase.openOrCreateLocalDatabase(app);
        Globals.sAccDatabase.createTable();
        Globals.pUUIDs = new String[0];
        TriggerCommand command = new TriggerCommand();
        command.context = app;

        // A FALSE status with code 200 must give 0 and leave LAST_SYNCED_TIME empty, while code
        // 893 must give 4.
        assertEquals(0, command.parseTrigger("{\"meta\":{\"code\":200,\"status\":\"FALSE\"}}"));
        assertEquals("", Globals.loadString(app, APIKeyDefineCommand.LAST_SYNCED_TIME));
        assertEquals(4, command.parseTrigger("{\"meta\":{\"code\":893,\"status\":\"FALSE\"}}"));

        // With pUUIDs empty, a first list of "A" gives 1. "a" then gives 0, so a case-only
        // difference counts as no change. Swapping to "B" or adding "C" gives 2, and an empty list
        // gives 0.
        assertEquals(1, command.parseTrigger(answer("\"A\"")));
        // RuleIDs [5,6] are expected to be stored as the text "5, 6".
        assertEquals("5, 6", Globals.sAccDatabase.getBeacons(UUID, 1, 2).get(0).ruleIds);
        assertTrue(Globals.loadString(app, APIKeyDefineCommand.LAST_SYNCED_TIME).length() > 0);
        assertEquals(0, command.parseTrigger(answer("\"a\"")));
        assertEquals(2, command.parseTrigger(answer("\"B\"")));
        assertEquals(2, command.parseTrigger(answer("\"B\",\"C\"")));
        assertEquals(0, command.parseTrigger(answer("")));
        // An empty UUID list in the answer must leave the previous list in place.
        assertArrayEquals(new String[]{"B", "C"}, Globals.pUUIDs);
        assertEquals(2, command.parseTrigger(answer("\"D\"")));
        // The saved list ends each UUID with ";". Repeated answers for beacon ID 3 keep a single
        // row.
        assertEquals("D;", Globals.loadString(app, "uuids"));
        assertEquals(1, Globals.sAccDatabase.getBeacons(UUID, 1, 2).size());
    }
}
