package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;

/**
 * The SDK's database: the signed-in consumer's tokens, the app's client credentials and the
 * queued push events.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "warp.db";
    /**
     * Tables are made only in onCreate. A schema change under the same version reaches no database
     * that already exists.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_AUTH = "auth";
    private static final String TABLE_CLIENT = "client";
    private static final String TABLE_PUSH_EVENTS = "push_events";

    /**
     * Guarded by the synchronized getInstance.
     */
    private static WarplyDBHelper mInstance;
    private final Context mContext;

    private WarplyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * @return the helper of the application's database
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as a new test's application, gets a new helper
        // bound to that context.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new WarplyDBHelper(appContext);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (access_token TEXT, refresh_token TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CLIENT + " (client_id TEXT, client_secret TEXT)");
        // AUTOINCREMENT never reuses an id, even after its event is removed, so ids keep growing
        // in queue order.
        db.execSQL("CREATE TABLE " + TABLE_PUSH_EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private synchronized String getValue(String table, String column) {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{column}, null, null, null, null, null)) {
            // Gives an empty string when the table has no row or the value is null. The result is
            // never null.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    private synchronized void saveValues(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and insert run in one transaction, so the table holds at most one row and
            // readers never see it empty in between.
            db.delete(table, null, null);
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param column "access_token" or "refresh_token"
     * @return the signed-in consumer's token, empty when nobody signed in
     */
    public String getAuthValue(String column) {
        return getValue(TABLE_AUTH, column);
    }

    /**
     * @param column "client_id" or "client_secret"
     * @return the app's client credential, empty when none was saved
     */
    public String getClientValue(String column) {
        return getValue(TABLE_CLIENT, column);
    }

    /**
     * Saves the tokens of the consumer who signed in (the host app's sign-in calls it).
     */
    public void saveAuthAccess(String accessToken, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put("access_token", accessToken);
        values.put("refresh_token", refreshToken);
        saveValues(TABLE_AUTH, values);
    }

    /**
     * Saves the app's client credentials (the host app's sign-in calls it).
     */
    public void saveClientAccess(String clientId, String clientSecret) {
        ContentValues values = new ContentValues();
        values.put("client_id", clientId);
        values.put("client_secret", clientSecret);
        saveValues(TABLE_CLIENT, values);
    }

    /**
     * Queues a push event to be sent later.
     *
     * @return the id of the queued event
     */
    public synchronized long addPushEvent(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // SQLiteDatabase.insert returns -1 when the insert fails.
        return getWritableDatabase().insert(TABLE_PUSH_EVENTS, null, values);
    }

    /**
     * @return the queued push events, id to data, oldest first
     */
    public synchronized LinkedHashMap<Long, String> getPushEvents() {
        LinkedHashMap<Long, String> events = new LinkedHashMap<>();
        // Ordered by id, and the LinkedHashMap keeps that order, so the oldest event comes first.
        try (Cursor cursor = getReadableDatabase().query(TABLE_PUSH_EVENTS, new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                events.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return events;
    }

    /**
     * Removes a sent push event from the queue.
     */
    public synchronized void removePushEvent(long id) {
        // An id that isn't queued deletes nothing.
        getWritableDatabase().delete(TABLE_PUSH_EVENTS, "id = ?", new String[]{String.valueOf(id)});
    }
}
