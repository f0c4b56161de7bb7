package com.tortaza.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tortaza.sdk.ads.util.AdServerChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hits kept in a SQLite table, so those not yet sent survive a restart. Each hit goes to the ad
 * server host at /analytics.
 */
public class PersistentAnalyticsStore implements AnalyticsStore {

    private static final String DATABASE_NAME = "com.tortaza.sdk.analytics.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_HITS = "hits";
    private static final String COLUMN_ID = "hit_id";
    private static final String COLUMN_TIME = "hit_time";
    private static final String COLUMN_URL = "hit_url";
    private static final String COLUMN_STRING = "hit_string";

    private static PersistentAnalyticsStore instance = null;

    private final SQLiteOpenHelper helper;
    private final AdServerChooser serverChooser;

    public synchronized static PersistentAnalyticsStore get(Context context) {
        if (instance == null) {
            instance = new PersistentAnalyticsStore(context.getApplicationContext());
        }
        return instance;
    }

    private PersistentAnalyticsStore(Context context) {
        serverChooser = new AdServerChooser(context);
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_HITS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_TIME + " INTEGER NOT NULL, " + COLUMN_URL + " TEXT NOT NULL, " + COLUMN_STRING + " TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Entries with a null key or value are left out of the query string.
     */
    @Override
    public void putHit(Map<String, String> values) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            }
        }

        ContentValues row = new ContentValues();
        row.put(COLUMN_TIME, System.currentTimeMillis());
        row.put(COLUMN_URL, "http://" + serverChooser.getHost() + "/analytics");
        row.put(COLUMN_STRING, query.toString());
        helper.getWritableDatabase().insert(TABLE_HITS, null, row);
    }

    @Override
    public List<Hit> getHits() {
        List<Hit> hits = new ArrayList<Hit>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE_HITS,
                new String[]{COLUMN_ID, COLUMN_TIME, COLUMN_URL, COLUMN_STRING}, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                hits.add(new Hit(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return hits;
    }

    @Override
    public void deleteHits(List<Hit> hitsList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Hit hit : hitsList) {
                db.delete(TABLE_HITS, COLUMN_ID + " = ?", new String[]{Long.toString(hit.hitId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
