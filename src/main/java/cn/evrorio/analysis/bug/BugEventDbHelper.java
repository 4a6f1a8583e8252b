/*
 * SQLite helper for the "testinbug" database at schema version 1, holding a single bug_event table
 * of queued events with JSON data, an image path and an integer type.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BugEventDbHelper extends SQLiteOpenHelper {

    private final String createTableSql = "CREATE TABLE bug_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "data TEXT NOT NULL,"
            + "image_path TEXT NOT NULL,"
            + "type INTEGER NOT NULL);";
    private final String dropTableSql = "DROP TABLE IF EXISTS bug_event";


    public BugEventDbHelper(Context context) {
        super(context, "testinbug", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops the table and recreates it, so stored events are discarded.
        db.execSQL(dropTableSql);
        createTable(db);
    }
}
