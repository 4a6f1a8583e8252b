/*
 * Provider that owns no data of its own. Each query, insert, delete or getType goes to the first
 * registered monitor whose match accepts the Uri, and update always returns 0. Monitors are
 * registered statically from SqLiteDataAccess constructors, so a Uri is served only in a process
 * where such an object exists; otherwise find throws.
 */
package cn.evrorio.analysis.data.common.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 清单中声明的 ContentProvider (authority 为 包名.TestinContentProvider), 把每次调用交给 match 为真的
 * TestinContentProviderMonitor.
 */
public class TestinContentProvider extends ContentProvider {
    /**
     * A copy-on-write list lets provider calls iterate while register replaces entries, without a
     * ConcurrentModificationException.
     */
    private static final List<TestinContentProviderMonitor> monitors = new CopyOnWriteArrayList<>();

    static synchronized void register(TestinContentProviderMonitor monitor) {
        for (TestinContentProviderMonitor m : monitors) {
            // One monitor per class: registering a new instance of the same class replaces the
            // older one.
            if (m.getClass() == monitor.getClass()) {
                monitors.remove(m);
            }
        }
        // The monitor's onCreate runs before it becomes visible to find, so no call reaches an
        // uninitialised monitor.
        monitor.onCreate(monitor.context);
        monitors.add(monitor);
    }

    private static TestinContentProviderMonitor find(Uri uri) {
        for (TestinContentProviderMonitor m : monitors) {
            if (m.match(uri)) {
                return m;
            }
        }
        // An unmatched Uri fails the provider call instead of returning empty data.
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return find(uri).query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return find(uri).getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return find(uri).insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return find(uri).delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
