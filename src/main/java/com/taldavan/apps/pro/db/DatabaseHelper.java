/*
 * A SQLiteOpenHelper over a single apps table. onCreate builds the table on first open. getAllApps
 * turns every row into an App, and the create, update and delete methods map an App to a row.
 * Insert and update share values(), so they always write the same four columns. values() never
 * writes the id: insert gets it from SQLite's autoincrement, and update and delete match rows by
 * the id already set on the App.
 */
package com.taldavan.apps.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldavan.apps.pro.model.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the installed non-system apps in one table, with their install time, last use and size.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "apps.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_APPS = "apps";
    private static final String KEY_ID = "id";
    private static final String KEY_PNAME = "pname";
    private static final String KEY_INSTALLED_AT = "installed_at";
    private static final String KEY_USED_AT = "used_at";
    private static final String KEY_SIZE = "size";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids start at 1, so an App whose id was never set (0) matches no row.
        db.execSQL("CREATE TABLE " + TABLE_APPS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_PNAME + " TEXT, " + KEY_INSTALLED_AT + " INTEGER, " + KEY_USED_AT + " INTEGER, "
                + KEY_SIZE + " INTEGER)");
    }

    /**
     * Called only when an existing database has a version older than DATABASE_VERSION. At version
     * 1 that does not happen.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<App> getAllApps() {
        List<App> apps = new ArrayList<App>();
        // Null columns and a null selection fetch every column of every row, in no set order.
        Cursor c = getReadableDatabase().query(TABLE_APPS, null, null, null, null, null, null);
        while (c.moveToNext()) {
            App app = new App();
            app.setId(c.getLong(c.getColumnIndex(KEY_ID)));
            app.setPname(c.getString(c.getColumnIndex(KEY_PNAME)));
            app.setInstalled_at(c.getLong(c.getColumnIndex(KEY_INSTALLED_AT)));
            app.setUsed_at(c.getLong(c.getColumnIndex(KEY_USED_AT)));
            app.setSize(c.getLong(c.getColumnIndex(KEY_SIZE)));
            apps.add(app);
        }
        // The cursor is closed here because the list has copied every value out of it.
        c.close();
        return apps;
    }

    /**
     * @return the new row id
     */
    public long createApp(App app) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return getWritableDatabase().insert(TABLE_APPS, null, values(app));
    }

    public int updateApp(App app) {
        // Returns the number of rows changed. For example, an App never inserted keeps id 0,
        // matches nothing and gives 0.
        return getWritableDatabase().update(TABLE_APPS, values(app), KEY_ID + " = ?",
                new String[]{String.valueOf(app.getId())});
    }

    public void deleteApp(App app) {
        // A missing id deletes nothing, and no error is raised.
        getWritableDatabase().delete(TABLE_APPS, KEY_ID + " = ?",
                new String[]{String.valueOf(app.getId())});
    }

    public void closeDB() {
        // After close, the next getReadableDatabase or getWritableDatabase call opens the database
        // again.
        close();
    }

    private ContentValues values(App app) {
        ContentValues values = new ContentValues();
        values.put(KEY_PNAME, app.getPname());
        values.put(KEY_INSTALLED_AT, app.getInstalled_at());
        values.put(KEY_USED_AT, app.getUsed_at());
        values.put(KEY_SIZE, app.getSize());
        return values;
    }
}
