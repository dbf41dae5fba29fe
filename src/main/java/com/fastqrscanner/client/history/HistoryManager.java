/*
 * Stores each scan as a row in one SQLite table and reads rows back as HistoryItems. Rows are
 * ordered newest first by timestamp, and the id breaks ties, so of two equal timestamps the later
 * insert comes first. A position is an offset into that order, so the same position can name a
 * different row after an insert or a delete. Each call opens the database when it needs it.
 */
package com.fastqrscanner.client.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fastqrscanner.app.result.ResultHandler;
import com.fastqrscanner.core.Result;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved scans, in a SQLite database. Positions count from the newest scan, the order
 * getHistoryItems returns.
 */
public final class HistoryManager extends SQLiteOpenHelper {

    private static final String TABLE = "history";
    private static final String NEWEST_FIRST = " ORDER BY timestamp DESC, id DESC";
    /**
     * Appended to a SELECT; the one bound argument is the position, so 0 picks the newest row.
     */
    private static final String AT_POSITION = NEWEST_FIRST + " LIMIT 1 OFFSET ?";

    public HistoryManager(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, "
                + "format TEXT, display TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the history; the other calls open it too when needed. */
    public void init() {
        getWritableDatabase();
    }

    public void addHistoryItem(Result result, ResultHandler handler) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        // Stored as the enum name so that query can turn it back with BarcodeFormat.valueOf.
        values.put("format", result.getBarcodeFormat().name());
        values.put("display", handler.getDisplayContents().toString());
        values.put("timestamp", result.getTimestamp());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<HistoryItem> getHistoryItems() {
        return query(NEWEST_FIRST);
    }

    public HistoryItem getHistoryItem(int position) {
        // The position must be below the row count; past the end, the query returns no row and
        // get(0) throws.
        return query(AT_POSITION, String.valueOf(position)).get(0);
    }

    public void deleteHistoryItem(int position) {
        // The subquery finds the id at that position; when no row matches, the comparison is with
        // NULL and nothing is deleted.
        getWritableDatabase().delete(TABLE, "id = (SELECT id FROM " + TABLE + AT_POSITION + ")", new String[]{String.valueOf(position)});
    }

    public boolean hasHistoryItems() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE) > 0;
    }

    public void clearHistory() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private List<HistoryItem> query(String order, String... args) {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT text, format, display, timestamp FROM " + TABLE
                + order, args);
        try {
            while (cursor.moveToNext()) {
                // Raw bytes are not kept, so they come back null; the details text is null too.
                Result result = new Result(cursor.getString(0), null,
                        BarcodeFormat.valueOf(cursor.getString(1)), cursor.getLong(3));
                items.add(new HistoryItem(result, cursor.getString(2), null));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
