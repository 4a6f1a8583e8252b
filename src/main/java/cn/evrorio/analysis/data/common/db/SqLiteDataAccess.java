/*
 * Base class that sends insert, query and delete for one table through the app's ContentResolver
 * to TestinContentProvider. Each wrapper logs any exception and returns null or 0 instead of
 * throwing. A subclass supplies the table Uri and the monitor that serves it, and the constructor
 * registers that monitor so the provider can route the Uri.
 */
package cn.evrorio.analysis.data.common.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.evrorio.analysis.data.common.utils.LogUtils;

/**
 * 经 TestinContentProvider 访问一张表. 子类给出表的 Uri 与处理该 Uri 的 monitor.
 */
public abstract class SqLiteDataAccess {
    protected Uri mUri;
    private final ContentResolver resolver;

    public SqLiteDataAccess(Context context) {
        // bindUri and bindMonitor run inside this constructor, before the subclass's own fields
        // are initialised, so implementations must not rely on those fields.
        mUri = bindUri(context);
        resolver = context.getApplicationContext().getContentResolver();
        TestinContentProvider.register(bindMonitor(context));
    }

    public abstract Uri bindUri(Context context);

    public abstract TestinContentProviderMonitor bindMonitor(Context context);

    /**
     * A null result can mean either a thrown exception or a failed insert reported by the
     * provider.
     */
    public Uri insert(Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (Throwable e) {
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * sortOrder 可带 LIMIT, 如 "_id ASC LIMIT 50"
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Throwable e) {
            LogUtils.e(e);
            return null;
        }
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return resolver.delete(uri, selection, selectionArgs);
        } catch (Throwable e) {
            LogUtils.e(e);
            return 0;
        }
    }
}
