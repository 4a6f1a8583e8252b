/*
 * Creates and versions the SQLite database "testinad", which holds one event table of
 * auto-numbered text rows.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {

    private final String createTableSql = "CREATE TABLE IF NOT EXISTS event (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL);";
    private final String dropTableSql = "DROP TABLE IF EXISTS event";

    public EventDbHelper(Context context) {
        super(context, "testinad", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db){
            db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table and recreates it, so stored events are discarded on
        // upgrade.
        db.execSQL(dropTableSql);
        createTable(db);
    }
}
