/*
 * Runs ACCDatabase through one cycle: open and create the tables, then store, replace and look up
 * beacons, rules and communications. It then wipes the file and reopens it empty.
 */
package com.ixdefen.bleep.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.command.APIKeyDefineCommand;
import com.ixdefen.bleep.models.Rule;

import org.junit.Test;

public class ACCDatabaseTest extends BleepTestCase {

    @Test
    public void storesUpdatesFindsAndWipes() {
        ACCDatabase db = ACCDatabase.getInstance();
        db.openOrCreateLocalDatabase(app);
        db.createTable();
        assertTrue(db.doesDatabaseExist(app));
        // getMaxId must give 0 for an empty table.
        assertEquals(0, db.getMaxId(APIKeyDefineCommand.BEACONS));

        db.insertBeacons(4, "1", "5", UUID, "1", "2", "90", "door", "7");
        db.insertBeacons(9, "1", "5", UUID, "1", "3", "90", "till", "7");
        // A second insert with ID 4 must replace the row, not add one, so two beacons remain and
        // the later tag wins. The lookup with a lower-cased UUID must still find it.
        db.insertBeacons(4, "1", "5", UUID, "1", "2", "80", "front door", "7, 8");
        assertEquals(2, db.getAllBeacons().size());
        assertEquals("front door", db.getBeacons(UUID.toLowerCase(), 1, 2).get(0).tag);
        assertTrue(db.getBeacons(UUID, 1, 4).isEmpty());
        // The max ID follows the largest ID inserted, 9, not the insertion order. doesIdExist
        // takes the ID as text.
        assertEquals(9, db.getMaxId(APIKeyDefineCommand.BEACONS));
        assertTrue(db.doesIdExist(APIKeyDefineCommand.BEACONS, "9"));
        assertFalse(db.doesIdExist(APIKeyDefineCommand.BEACONS, "5"));

        // A second insert with rule ID 7 replaces the first, so one rule remains, holding the
        // later end time "18:00" and isLive 1.
        db.insertRules(7, "1", "3", "4", "1", "60", "10", "-1", "2026-01-01", "", 62, "08:00", "", 0);
        db.insertRules(7, "1", "3", "4", "1", "60", "10", "-1", "2026-01-01", "", 62, "08:00", "18:00", 1);
        Rule rule = db.getRules(7).get(0);
        assertEquals(1, db.getRules(7).size());
        assertEquals(62, rule.days);
        assertEquals("18:00", rule.endTime);
        assertEquals(1, rule.isLive);
        assertEquals("-1", rule.exit);

        db.insertCommunications(3, "1", "message", "{\"a\":1}");
        assertEquals("{\"a\":1}", db.getCommunications(3).get(0).attributes);
        assertTrue(db.getCommunications(4).isEmpty());

        // wipeDatabase must delete the file. openOrCreateLocalDatabase and createTable are needed
        // again before the next read.
        db.wipeDatabase(app);
        assertFalse(db.doesDatabaseExist(app));
        db.openOrCreateLocalDatabase(app);
        db.createTable();
        assertTrue(db.getAllBeacons().isEmpty());
        db.closeDatabase();
    }
}
