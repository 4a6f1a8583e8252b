/*
 * Base for a table handler. Subclasses decide which Uris they accept and supply the
 * SQLiteOpenHelper, while the package-private query, insert and delete run against the table named
 * by the Uri's last path segment. TestinContentProvider calls these only after match returns true.
 */
package cn.evrorio.analysis.data.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * TestinContentProvider 中负责一张表的处理者: match 为真的 Uri 在 getDbHelper 的库中执行,
 * 表名为 Uri 的最后一段.
 */
public abstract class TestinContentProviderMonitor {
    /**
     * Kept for TestinContentProvider.register, which passes it to onCreate.
     */
    final Context context;

    public TestinContentProviderMonitor(Context context) {
        this.context = context;
    }

    public abstract boolean onCreate(Context context);

    public abstract String getType(Uri uri);

    public abstract boolean match(Uri uri);

    public abstract SQLiteOpenHelper getDbHelper();

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For example, a Uri ending in /events queries the table events; groupBy and having are
        // always null.
        return getDbHelper().getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    Uri insert(Uri uri, ContentValues values) {
        long id = getDbHelper().getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null; success gives the Uri
        // with the new row id appended.
        return id == -1 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDbHelper().getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }
}
