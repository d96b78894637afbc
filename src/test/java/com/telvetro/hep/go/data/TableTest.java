/*
 * Runs a Reminder row through save, lookup by primary key, update, count and delete. It checks
 * that saving clears isNew and that each field reads back as stored.
 */
package com.telvetro.hep.go.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvetro.hep.go.data.table.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class TableTest {
    @Test
    public void savesFindsUpdatesAndDeletesARow() {
        Reminder reminder = new Reminder();
        reminder.isActive = true;
        // Stored as the single number 2 + 8 = 10, which the lookup below reads back as 10.
        reminder.days = 2 + 8;
        reminder.hours = 7;
        reminder.minutes = 30;
        assertTrue(reminder.save());
        assertFalse(reminder.isNew);

        Reminder found = new Reminder().getByPK(reminder.PK());
        assertFalse(found.isNew);
        assertEquals(10, found.days);
        assertEquals(7, found.hours);
        assertEquals(30, found.minutes);
        assertTrue(found.isActive);

        found.hours = 19;
        found.isActive = false;
        assertTrue(found.save());
        Reminder updated = new Reminder().getByPK(reminder.PK());
        assertEquals(19, updated.hours);
        assertFalse(updated.isActive);
        assertEquals(1, new Reminder().getAll().getCount());

        assertTrue(updated.delete());
        // After delete, a lookup by the old key returns a row still marked new, which is how a
        // missing row shows here. The count of 0 confirms it.
        assertTrue(new Reminder().getByPK(reminder.PK()).isNew);
        assertEquals(0, new Reminder().getAll().getCount());
    }
}
