/*
 * Keeps queued events in one SQLite table, where transaction_id -1 means the event is in no block
 * and any other value names the block it was sent in. loadEvents prefers an existing block, so
 * failed sends are retried before new events go out. commitTransaction tags a fresh batch;
 * incrementRetries and deleteBlock remove rows. The helper creates the table on first use.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landalor.android.events.model.Event;

import java.util.List;

public class SqliteEventStorage extends EventStorage {

    private EventsDbHelper dbHelper;
    private static int version = 1;

    public SqliteEventStorage(Context context, EventsConfig config) {
        super(config);
        dbHelper = new EventsDbHelper(context, "events.db", null, version);
    }

    @Override
    public void storeEvent(Event event) {
        Log.d("[Events] SqLiteStorage", "storeEvent: " + event.toString());
        ContentValues values = toContentValues(event);
        // The row id SQLite assigns is not written back to the event; it becomes known only when
        // the row is loaded again.
        dbHelper.getWritableDatabase().insert("events", null, values);
    }

    @Override
    public long loadEvents(List<Event> events) {
        long transactionId = -1;
        Cursor cursor = null;
        try {
            // Rows come back without ORDER BY, so the first returned row picks the block and only
            // rows with that same id are kept. If several blocks are stored, one block is loaded
            // per call.
            cursor = dbHelper.getReadableDatabase().query("events", null, "transaction_id != -1", null, null, null, null);
            if (cursor == null) return -1;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                transactionId = cursor.getLong(cursor.getColumnIndex("transaction_id"));
                events.add(fromCursor(cursor));
                while (cursor.moveToNext()) {
                    // keep only events of the same transaction
                    if (transactionId == cursor.getLong(cursor.getColumnIndex("transaction_id")))
                        events.add(fromCursor(cursor));
                }
                return transactionId;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // get the first n logs
        try {
            // Reached only when no row carries a block id, so this takes the first batchSize rows,
            // all ungrouped. For example, with 25 stored and batchSize 10 it loads 10 and returns
            // -1.
            cursor = dbHelper.getReadableDatabase().query("events", null, null, null, null, null, null, String.valueOf(config.batchSize));
            if (cursor == null) return -1;
            while (cursor.moveToNext()) events.add(fromCursor(cursor));
            return -1;

        }finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void incrementRetries(List<Event> events) {
        for (Event entity : events) {
            entity.retries++;
            // With maxRetries 3, an event whose count goes from 2 to 3 is deleted rather than
            // updated.
            if (entity.retries >= config.maxRetries) {
                Log.d("[Events] SqLiteStorage", "too many retries, deleting with " + entity.retries);
                String whereClause = "_id = ?";
                String[] whereParams = {String.valueOf(entity.id)};
                dbHelper.getWritableDatabase().delete("events", whereClause, whereParams);
            } else {
                Log.d("[Events] SqLiteStorage", "incrementing retries, now " + entity.retries);
                ContentValues values = new ContentValues();
                values.put("retries", entity.retries);
                values.put("last_updated_timestamp", System.currentTimeMillis());
                String whereClause = "_id = (?)";
                String[] whereParams = {String.valueOf(entity.id)};
                dbHelper.getWritableDatabase().update("events", values, whereClause, whereParams);
            }
        }
    }

    @Override
    public void commitTransaction(List<Event> events, long transactionId) {
        Log.d("[Events] SqLiteStorage", "commitTransactionIdToBlock() called with: events = [" + events + "], transactionId = [" + transactionId + "]");
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        values.put("last_updated_timestamp", System.currentTimeMillis());
        StringBuilder ids = new StringBuilder();
        // Builds a comma-separated id list for a single IN update: ids 4, 5 and 9 give "_id IN
        // (4,5,9)". flushEvents calls this only with a non-empty list.
        for (Event event : events) {
            ids.append(event.id);
            if (events.indexOf(event) != events.size() - 1) ids.append(",");
        }
        dbHelper.getWritableDatabase().update("events", values, "_id IN (" + ids.toString() + ")", null);
    }

    @Override
    public void deleteBlock(long transactionId) {
        Log.d("[Events] SqLiteStorage", "deleteBlock() called with: transactionId = [" + transactionId + "]");
        dbHelper.getWritableDatabase().delete("events", "transaction_id = (?)", new String[]{String.valueOf(transactionId)});
    }

    @Override
    public long countTransactionEvents() {
    	try {
    		// Counts rows already in a block; any database error reads as 0, which flushEvents
    		// treats as no pending block.
    		return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "events", "transaction_id != -1", null);
    	}catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
    }

    @Override
    public long countAllEvents() {
    	try {
    		return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "events", null, null);
    	}catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
    }

    private ContentValues toContentValues(Event event) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", event.name);
        // Extras go through Event's serializer, and fromCursor reads them back with the matching
        // parser.
        contentValues.put("extra", Event.serializeExtras(event.extras));
        contentValues.put("creation_timestamp", event.createdAt);
        contentValues.put("retries", event.retries);
        contentValues.put("transaction_id", event.transactionId);
        return contentValues;
    }

    /**
     * Reads columns by name, so it relies on the table created by EventsDbHelper;
     * last_updated_timestamp is not read.
     */
    private Event fromCursor(Cursor cursor) {
        Event event = new Event();
        event.id = cursor.getLong(cursor.getColumnIndex("_id"));
        event.name = cursor.getString(cursor.getColumnIndex("name"));
        event.extras = Event.parseExtras(cursor.getString(cursor.getColumnIndex("extra")));
        event.createdAt = cursor.getLong(cursor.getColumnIndex("creation_timestamp"));
        event.retries = cursor.getInt(cursor.getColumnIndex("retries"));
        event.transactionId = cursor.getLong(cursor.getColumnIndex("transaction_id"));
        return event;
    }

    static class EventsDbHelper extends SQLiteOpenHelper {
        private final String createSql;

        EventsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            // The column defaults match the sentinels used elsewhere: transaction_id -1 for no
            // block, and retries 0.
            createSql = "CREATE TABLE events (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,extra TEXT,creation_timestamp INTEGER DEFAULT 0,last_updated_timestamp INTEGER DEFAULT 0,retries INTEGER DEFAULT 0,transaction_id INTEGER DEFAULT -1)";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
