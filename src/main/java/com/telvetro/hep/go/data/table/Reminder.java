package com.telvetro.hep.go.data.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.telvetro.hep.go.data.Table;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity class. Holds information needed to represent a reminder.
 *
 */
@Instrumented
public class Reminder extends Table<Reminder> {

    /**
     * days is a bit mask where bit i stands for day i, Sunday being bit 0. For example, Monday
     * plus Wednesday is 2 + 8 = 10.
     */
    private static final String C_ID = "_id";
    private static final String C_ACTIVE = "isActive";
    private static final String C_DAYS = "days";
    private static final String C_HOURS = "hours";
    private static final String C_MINUTES = "minutes";

    private long _id;
    public boolean isActive;
    public long days;
    public int hours;
    public int minutes;

    @Override
    public String getTableName() {
        return "reminder";
    }

    /**
     * Reminder object constructor, holds data needed to represent
     * a Reminder.
     */
    public Reminder() {
    }

    @Override
    public String[] getCreateSql() {
        String sql = "CREATE TABLE " + getTableName()
                + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + C_ACTIVE + " INTEGER NOT NULL, "
                + C_DAYS + " INTEGER NOT NULL, "
                + C_HOURS + " INTEGER NOT NULL, "
                + C_MINUTES + " INTEGER NOT NULL"
                + ");";
        return new String[]{sql};
    }

    @Override
    public String[] upgrade(int oldVersion) {
        return null;
    }

    @Override
    public void setPK(long id) {
        _id = id;
    }

    @Override
    public String PK() {
        return String.valueOf(_id);
    }

    @Override
    public String PKname() {
        return C_ID;
    }

    @Override
    public Reminder fromCursor(Cursor cursor) {
        try {
            _id = cursor.getLong(cursor.getColumnIndex(C_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get ID error", t);
        }
        // AUTOINCREMENT ids start at 1, so zero or less marks a reminder not yet stored.
        isNew = _id <= 0;

        try {
            // Only a stored value of exactly 1 reads as active. toSql always writes 1 or 0.
            isActive = cursor.getLong(cursor.getColumnIndex(C_ACTIVE)) == 1;
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get active error", t);
        }

        try {
            days = cursor.getLong(cursor.getColumnIndex(C_DAYS));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get days error", t);
        }

        try {
            hours = cursor.getInt(cursor.getColumnIndex(C_HOURS));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get hours error",  t);
        }

        try {
            minutes = cursor.getInt(cursor.getColumnIndex(C_MINUTES));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get minutes error", t);
        }


        return this;
    }

    @Override
    public ContentValues toSql() {
        ContentValues sql = new ContentValues();
        sql.put(C_ACTIVE, isActive ? 1 : 0);
        sql.put(C_DAYS, days);
        sql.put(C_HOURS, hours);
        sql.put(C_MINUTES, minutes);

        return sql;
    }


    /**
     * Copy constructor. Takes an existing Reminder object
     * and copies fields over.
     * @param reminder Instance to copy.
     */
    public Reminder(Reminder reminder) {
        // _id is not copied, so the copy carries no primary key of its own.
        this.minutes = reminder.minutes;
        this.hours = reminder.hours;
        this.isActive = reminder.isActive;
        this.days = reminder.days;
    }

    /**
     * Check if all days are represented on this reminder.
     * @return True if all days represented, otherwise false.
     */
    public boolean isWeek() {
        // 127 = 1+2+4+8+16+32+64, all seven day bits. The test is exact equality, so any bit above
        // bit 6 makes it false.
        return this.days == 127;
    }

    /**
     * Check if this reminder represents only weekdays.
     * @return True if is Monday-Friday.
     */
    public boolean isWeekdays() {
        // 62 = 2+4+8+16+32, bits 1 to 5, Monday through Friday. Sunday and Saturday must be clear.
        return this.days == 62;
    }

    /**
     * Check if this reminder represents only the weekend.
     * @return True if is Saturday and Sunday.
     */
    public boolean isWeekends() {
        // 65 = 1 + 64, Sunday (bit 0) and Saturday (bit 6) only.
        return this.days == 65;
    }

    /**
     * Check if this object represents a given day.
     * @param i Ordinal value of day, zero-based, Sunday - Saturday.
     * @return True if day represented by i is included.
     */
    public boolean isActiveDay(int i) {
        // i is expected in 0..6. For example, i = 3 gives mask 8. Java masks int shift counts to
        // 0..31, so out-of-range values wrap rather than fail.
        int j = 1 << i;
        return (this.days & j) == j;
    }

    /**
     * Add a day to this Reminder's day mask.
     * @param i Ordinal value of day, zero-based, Sunday - Saturday.
     */
    public void setActiveDay(int i) {
        // OR only adds a bit. Setting a day twice changes nothing, and no other day is cleared.
        this.days = this.days | (1 << i);
    }

    /**
     * Retrieves Reminder object for provided time from SQLite DB.
     * If Reminder is not found isNew will be set to true.
     * @param hours Hourly component of time in 24-hour format.
     * @param minutes Minutes component of time.
     * @return Reminder instance for specified time.
     */
    public Reminder getReminderByTime(int hours, int minutes) {
        // Matches on the exact hour and minute. If several rows share a time, only the first is
        // loaded, and a miss leaves this instance unchanged.
        Cursor cursor = query(C_HOURS + " = ? " + " AND " + C_MINUTES + " = ?",
                new String[]{String.valueOf(hours), String.valueOf(minutes)});

        if (cursor.moveToFirst()) {
            fromCursor(cursor);
            isNew = false;
        }
        cursor.close();
        return this;
    }

    /**
     * Retrieves all active reminder entries
     * @return A list of active reminders
     */
    public List<Reminder> getAllActiveReminder() {

        List<Reminder> activeReminders = new ArrayList<>();
        // Matches the 1 that toSql writes for active reminders.
        Cursor cursor = query(C_ACTIVE + " = ?", new String[]{"1"});

        if (cursor.moveToFirst()) {
            do {
                Reminder r = new Reminder();
                r.fromCursor(cursor);
                activeReminders.add(r);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return activeReminders;
    }

    /**
     * Count number of entries in the reminder table in the
     * SQLite DB.
     * @return Number of entries in reminder table
     */
    public int getReminderSize() {
        Cursor reminders = getAll();
        int size = reminders.getCount();
        reminders.close();
        return size;
    }

    /**
     * Retrieve all reminder entries.
     * @return List of all Reminders.
     */
    public List<Reminder> getAllReminders() {

        List<Reminder> reminders = new ArrayList<>();

        Cursor cursor = getAll();

        if (cursor.moveToFirst()) {

            do {
                Reminder reminder = new Reminder();
                reminder.fromCursor(cursor);
                reminders.add(reminder);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return reminders;
    }
}
