/*
 * Keeps events waiting to be sent as rows of one SQLite table, each row tagged with a type string
 * so several senders can share the table. saveEvents writes a whole list in one transaction.
 * loadEvents reads one type back in insertion order. clearEvents drops that type's rows up to a
 * timestamp, and getLatestEventTimestamp reports the newest one. Every data method is synchronized
 * on the helper, so calls through one instance never interleave. A change of database version
 * drops the table, losing whatever was stored.
 */
package com.supersonic.eventsmodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps events that are waiting to be sent in one SQLite table, each row under its type ("IS",
 * "RV").
 */
public class DataBaseEventsStorage extends SQLiteOpenHelper {

    /**
     * The table declares no key or constraint, so a repeated event id or timestamp becomes another
     * row; SQLite's implicit rowid still gives each row its insertion order.
     */
    private static final String TABLE_EVENTS = "events";
    private static final String COLUMN_EVENT_ID = "eventid";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DATA = "data";

    public DataBaseEventsStorage(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (" + COLUMN_EVENT_ID + " INTEGER, "
                + COLUMN_TIMESTAMP + " INTEGER, " + COLUMN_TYPE + " TEXT, " + COLUMN_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no stored events: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    public synchronized void saveEvents(List<EventData> events, String type) {
        SQLiteDatabase db = getWritableDatabase();
        // The inserts share one transaction; if the loop throws before setTransactionSuccessful,
        // endTransaction in the finally rolls the whole list back.
        db.beginTransaction();
        try {
            for (EventData event : events) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_EVENT_ID, event.getEventId());
                values.put(COLUMN_TIMESTAMP, event.getTimeStamp());
                values.put(COLUMN_TYPE, type);
                // The additional data is stored as JSON text and parsed back into a JSONObject by
                // loadEvents.
                values.put(COLUMN_DATA, event.getAdditionalData());
                db.insert(TABLE_EVENTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the stored events of the type, oldest first; an empty list when there are none.
     */
    public synchronized ArrayList<EventData> loadEvents(String type) {
        ArrayList<EventData> events = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order, and the type is bound as an argument
        // rather than spliced into the SQL.
        try (Cursor cursor = getReadableDatabase().query(TABLE_EVENTS,
                new String[] {COLUMN_EVENT_ID, COLUMN_TIMESTAMP, COLUMN_DATA},
                COLUMN_TYPE + " = ?", new String[] {type}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection: 0 is the id, 1 the timestamp, 2 the data text.
                events.add(new EventData(cursor.getInt(0), cursor.getLong(1),
                        new JSONObject(cursor.getString(2))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Deletes the type's events stored at or before the timestamp.
     */
    public synchronized void clearEvents(String type, long timestamp) {
        // The bound is inclusive. For example, with rows at 100 and 200 and a timestamp of 100,
        // the row at 100 is deleted and the one at 200 is kept. Rows of other types are untouched.
        getWritableDatabase().delete(TABLE_EVENTS, COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " <= ?",
                new String[] {type, String.valueOf(timestamp)});
    }

    /**
     * Returns the newest stored timestamp of the type, 0 when none is stored.
     */
    public synchronized long getLatestEventTimestamp(String type) {
        // MAX over no matching rows still yields one row holding NULL, so the result then comes
        // from getLong on that NULL rather than from the 0 branch.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(" + COLUMN_TIMESTAMP
                + ") FROM " + TABLE_EVENTS + " WHERE " + COLUMN_TYPE + " = ?", new String[] {type})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
