/*
 * Process-wide SQLite store that maps a media row id and file path to a note text, kept in the
 * image-hash column. getInstance lazily creates one instance with double-checked locking on a
 * volatile field. The helper opens similar_photos.db with the context from AppContextHolder.
 * addMediaData upserts by file path inside a transaction, getMediaDataById reads one row by row
 * id, and deleteMediaDataBySelection removes rows matching a WHERE clause built by the caller, as
 * DeleteMediaTask does by row id.
 */
package com.module.similarphoto.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.g.AppContextHolder;
import com.module.similarphoto.g.Logger;

public class MediaDatabase {
    public static final String DB_TABLE_MEDIADATAINFO       = "DB_TABLE_MEDIADATAINFO";
    public static final String DB_RECORD_ROWID              = "DB_RECORD_ROWID";
    public static final String DB_RECORD_FILEPATH           = "DB_RECORD_FILEPATH";
    public static final String DB_RECORD_IMAGEHASH          = "DB_RECORD_IMAGEHASH";

    /**
     * Volatile so a thread that sees a non-null instance outside the lock also sees it fully
     * constructed.
     */
    private static volatile MediaDatabase instance = null;
    private DatabaseHelper helper = null;

    private MediaDatabase() {
        helper = new DatabaseHelper(AppContextHolder.get());
    }

    public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    public static MediaDatabase getInstance() {
        if(instance == null) {
            synchronized (MediaDatabase.class) {
                if (instance == null) {
                    instance = new MediaDatabase();
                }
            }

        }
        return instance;
    }

    /**
     * 데이터베이스 테이블을 신규로 생성한다.
     */
    private void createTable(SQLiteDatabase db) {
        // Both createTable and migrateTable use IF NOT EXISTS, so an existing table keeps the
        // column types it was created with.
        db.beginTransaction();
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + MediaDatabase.DB_TABLE_MEDIADATAINFO
                + " ("
                + MediaDatabase.DB_RECORD_ROWID + " TEXT, "
                + MediaDatabase.DB_RECORD_FILEPATH + " TEXT, "
                + MediaDatabase.DB_RECORD_IMAGEHASH + " TEXT);");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 데이터베이스 업그레이드 시 테이블이 없으면 생성한다.
     */
    private void migrateTable(SQLiteDatabase db, String oldVersionName) {
        db.beginTransaction();
        Logger.log("[DBUpdate]");

        //DB_RECORD_ROWID 컬럼을 INTEGER 타입으로 정의한다.
        String sql_create_new_table = "CREATE TABLE IF NOT EXISTS "
                + MediaDatabase.DB_TABLE_MEDIADATAINFO
                + " ("
                + MediaDatabase.DB_RECORD_ROWID + " INTEGER, "
                + MediaDatabase.DB_RECORD_FILEPATH + " TEXT, "
                + MediaDatabase.DB_RECORD_IMAGEHASH + " TEXT);";
        // Because of IF NOT EXISTS, an upgrade creates the table only when it is missing and
        // leaves existing rows as they are.
        db.execSQL(sql_create_new_table);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 데이터베이스에 MediaData를 저장한다.
     */
    public boolean addMediaData(MediaStoreData data) {
        // SQLiteOpenHelper returns its cached open database, so the later getWritableDb and
        // getReadableDb calls work on the same connection and belong to this transaction.
        getWritableDb().beginTransaction();
        Logger.log("[addMediaData] DATA = " + data.toString());

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_ROWID, data.getRowId());
        values.put(DB_RECORD_FILEPATH, data.getFilePath());
        // The note goes into the image-hash column; getMediaDataById reads it back through
        // setNote.
        values.put(DB_RECORD_IMAGEHASH, data.getNote());

        Cursor cursor = null;
        boolean saved = true;

        try {
            // Matching on file path means a second save of the same path updates its row instead
            // of adding another.
            String selection = MediaDatabase.DB_RECORD_FILEPATH + " = ?";
            String[] selectionArgs = {String.valueOf(data.getFilePath())};
            cursor = getReadableDb().query(DB_TABLE_MEDIADATAINFO, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToNext()) {
                // Which row to update, based on the file path
                getWritableDb().update(DB_TABLE_MEDIADATAINFO, values, selection, selectionArgs);
            } else {
                //Use replace instead of insert.
                getWritableDb().replace(DB_TABLE_MEDIADATAINFO, null, values);
            }
        } catch (SQLiteException e) {
            Logger.error("[addMediaData] SQLiteException e = " + e);
            saved = false;
        }

        if (cursor != null) {
            cursor.close();
        }

        // The transaction is committed and true returned only when no SQLiteException was caught
        // above.
        if (saved) {
            getWritableDb().setTransactionSuccessful();
        }
        // Ending without setTransactionSuccessful rolls the update back, so a failed save leaves
        // the table unchanged and returns false.
        getWritableDb().endTransaction();

        return saved;
    }

    public MediaStoreData getMediaDataById(long mediaId) {
        MediaStoreData mediaData = null;
        Cursor cursor = null;

        try {
            // The row id is joined in as a number. Only the first matching row is read, and null
            // means no match or a query error.
            final String selection = MediaDatabase.DB_RECORD_ROWID + " = " + mediaId;
            cursor = getReadableDb().query(DB_TABLE_MEDIADATAINFO, null, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                mediaData = new MediaStoreData();
                mediaData.setRowId(cursor.getLong(cursor.getColumnIndex(DB_RECORD_ROWID)));
                mediaData.setFilePath(cursor.getString(cursor.getColumnIndex(DB_RECORD_FILEPATH)));
                mediaData.setNote(cursor.getString(cursor.getColumnIndex(DB_RECORD_IMAGEHASH)));
            }
        } catch (SQLiteException e) {
            Logger.error("[getMediaDatabySelection] e = " + e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return mediaData;
    }

    public boolean deleteMediaDataBySelection(String selection) {
        Logger.log("[deleteMediaDataSelection] selection = " + selection);
        try {
            // With null arguments the selection must be complete SQL; a null selection deletes
            // every row in the table.
            getWritableDb().delete(DB_TABLE_MEDIADATAINFO, selection, null);
        } catch (SQLiteException e) {
            Logger.error("[deleteMediaDataSelection] SQLiteException e = " + e);
            return false;
        }

        return true;
    }

    /**
     * Database Helper Class
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Version 10000 means 1.0.0 in the scheme below; raising it makes the helper call
         * onUpgrade on existing databases.
         */
        public DatabaseHelper(Context context) {
            //버전 코드는 major * 10000 + minor * 100 + patch 형식이다. (예: 1.0.2 -> 10002)
            super(context, "similar_photos.db", null, 10000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For an oldVersion of 10203 this gives major 1, minor 2, patch 3, so the name is
            // "1.2.3".
            int major = (oldVersion / 10000);
            int minor = (oldVersion / 100) % 100;
            int patch = oldVersion % 100;

            final String oldVersionName = String.format("%d.%d.%d", major, minor, patch);

            migrateTable(db, oldVersionName);
        }
    }
}
