package com.tortavel.makeupcontouring.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * The app's local SQLite store. All instances share one open database (one helper per
 * application), because many live at once on the UI thread, OkHttp threads and services.
 */
public class DatabaseHandler {

    private static final String TAG = "DatabaseHandler";
    private static final String DATABASE_NAME = "makeupcontouring.db";
    /**
     * Raising this runs onUpgrade, which changes nothing, so a schema change also needs a step
     * there; onCreate runs only for a new file.
     */
    private static final int DATABASE_VERSION = 1;

    private static Helper helper;

    /**
     * May be an activity, but only its application context goes into the static helper, so the
     * helper keeps no screen alive.
     */
    private Context context;

    public DatabaseHandler(Context context) {
        this.context = context;
    }

    private static class Helper extends SQLiteOpenHelper {
        private final Context app;

        Helper(Context app) {
            super(app, DATABASE_NAME, null, DATABASE_VERSION);
            this.app = app;
            // Readers on the UI thread need not wait for a background bulk update.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // desc is quoted because DESC is an SQL keyword; the serverId index below serves
            // lookups by server id.
            db.execSQL("CREATE TABLE records(_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, type INTEGER, title TEXT,"
                    + " \"desc\" TEXT, image TEXT, source TEXT, tags TEXT DEFAULT '', like_count INTEGER DEFAULT 0,"
                    + " comment_count INTEGER DEFAULT 0, user_id INTEGER, created_on TEXT, post_at TEXT, featured INTEGER DEFAULT 0,"
                    + " featured_at TEXT, invisible INTEGER DEFAULT 0, infeed INTEGER DEFAULT 0)");
            db.execSQL("CREATE INDEX records_serverId ON records(serverId)");
            db.execSQL("CREATE TABLE user(_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, user_name TEXT,"
                    + " first_name TEXT, profile_img TEXT)");
            db.execSQL("CREATE TABLE likes(_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER, user_id INTEGER,"
                    + " created_on TEXT DEFAULT CURRENT_TIMESTAMP)");
            db.execSQL("CREATE TABLE notification(_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT, message TEXT,"
                    + " user_name TEXT, user_pic TEXT, noti_type TEXT, author TEXT, post_img TEXT, link TEXT, updates TEXT,"
                    + " read INTEGER DEFAULT 0)");
            // blocked is TEXT defaulting to the string '0', unlike the INTEGER read columns.
            db.execSQL("CREATE TABLE conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT, title TEXT,"
                    + " message TEXT, conversation_pic TEXT, updates TEXT, mute_till TEXT, read INTEGER DEFAULT 0,"
                    + " blocked TEXT DEFAULT '0')");
            // A text comparison such as read='0' still matches a stored 0, because SQLite converts
            // the text to the column's INTEGER affinity.
            db.execSQL("CREATE TABLE chat(_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT, conversation_id TEXT,"
                    + " message TEXT, user_id TEXT, updates TEXT, read INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE pendingposts(_id INTEGER PRIMARY KEY AUTOINCREMENT, keywords TEXT, source_img TEXT,"
                    + " title TEXT, description TEXT, urlsource TEXT, blog_type INTEGER)");
            db.execSQL("CREATE TABLE followtag(_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, user_id TEXT)");
            db.execSQL("CREATE TABLE follow(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, follow_id TEXT)");
            db.execSQL("CREATE TABLE trending(_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, image1 TEXT, image2 TEXT,"
                    + " image3 TEXT, image4 TEXT, created_on TEXT DEFAULT CURRENT_TIMESTAMP)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }

    /**
     * The shared database, reopened if it was closed. A new application (process) gets its own helper.
     */
    private SQLiteDatabase db() {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Helper h;
        synchronized (DatabaseHandler.class) {
            if (helper == null || helper.app != app) {
                helper = new Helper(app);
            }
            h = helper;
        }
        // Opening runs outside the class lock, so callers only wait on each other while the helper
        // is chosen.
        return h.getWritableDatabase();
    }

    /**
     * Runs the SQL (SELECT, or DELETE/UPDATE), with args bound to its ?, and returns its cursor
     * already on the first row.
     *
     * @return the cursor, or null if the SQL fails
     */
    public Cursor query(String sql, String... args) {
        // The caller owns the cursor and must close it; an SQLException is logged and becomes
        // null, so callers must check for null first.
        try {
            Cursor cursor = db().rawQuery(sql, args);
            // Stepping the cursor is also what runs a DELETE/UPDATE statement.
            cursor.moveToFirst();
            return cursor;
        } catch (SQLException e) {
            Log.e(TAG, "query failed: " + sql, e);
            return null;
        }
    }

    /**
     * @return the first column of the first row as text, or null when there is no row
     */
    public String queryValue(String sql, String... args) {
        Cursor cursor = query(sql, args);
        if (cursor == null) {
            return null;
        }
        try {
            // A numeric value comes back as text, e.g. a count of 3 gives "3"; a NULL value also
            // gives null.
            return cursor.getCount() > 0 ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the new row's _id, or -1 on failure
     */
    public long insert(String table, ContentValues values) {
        return db().insert(table, null, values);
    }

    /**
     * Returns how many rows changed; a null whereClause updates every row.
     */
    public int update(String table, ContentValues values, String whereClause, String... args) {
        return db().update(table, values, whereClause, args);
    }

    /**
     * Starts a transaction on this thread; completeBulkUpdate commits it.
     */
    public void startBulkUpdate() {
        SQLiteDatabase db = db();
        // A transaction this thread still has open is committed first, so bulk updates never nest.
        endOpenTransaction(db);
        db.beginTransaction();
    }

    public void completeBulkUpdate() {
        endOpenTransaction(db());
    }

    /**
     * The database stays open for the other instances; only a bulk update this thread left open is
     * committed.
     */
    public void close() {
        endOpenTransaction(db());
    }

    /**
     * Every open transaction is marked successful before it ends, so it is committed; nothing here
     * rolls back.
     */
    private static void endOpenTransaction(SQLiteDatabase db) {
        // inTransaction is per thread, so a transaction another thread opened is left alone.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
