/*
 * Runs one DbManager through its life on a Robolectric database. The test opens it, inserts three
 * sensor rows of name, MAC and state, then looks them up in full, by MAC and by an int argument.
 * It then updates, deletes and drops. An empty or dropped table reads back as null, not as an
 * empty list.
 */
package org.cocos2dx.cpp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

	@Test
	public void storesFindsUpdatesAndDeletesRegisteredSensors() throws Exception {
		DbManager db = new DbManager(RuntimeEnvironment.getApplication()).open();
		assertNull(db.getDbData());

		db.insertColumn("left", "AA:00", 1);
		db.insertColumn("right", "BB:00", 0);
		ArrayList<DbManager.DBData> all = db.getDbData();
		assertEquals(2, all.size());
		assertEquals("left", all.get(0).getName());

		DbManager.DBData byMac = db.getDbData("BB:00");
		assertEquals("right", byMac.getName());
		assertEquals(0, byMac.getState());
		// getDbData(1) finds the AA:00 row, which was inserted first and with state 1; 5 matches
		// nothing and gives null.
		assertEquals("AA:00", db.getDbData(1).getAddr());
		assertNull(db.getDbData("CC:00"));
		assertNull(db.getDbData(5));

		// By MAC: another row in the same state keeps its name and MAC.
		db.insertColumn("spare", "CC:00", 1);
		// updateColumn returns the number of rows changed, 1 here.
		assertEquals(1, db.updateColumn("centre", "AA:00", 1));
		assertEquals("centre", db.getDbData("AA:00").getName());
		assertEquals("spare", db.getDbData("CC:00").getName());
		// By MAC: only the state changes.
		assertEquals(1, db.updateColumn("BB:00", 2));
		assertEquals(2, db.getDbData("BB:00").getState());

		assertTrue(db.deleteColumn("BB:00"));
		// A second delete of the same MAC finds no row and returns false.
		assertFalse(db.deleteColumn("BB:00"));
		assertEquals(2, db.getDbData().size());

		db.dropTable();
		assertNull(db.getDbData());
		db.close();
	}
}
