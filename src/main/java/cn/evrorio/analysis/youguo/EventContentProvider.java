package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.evrorio.analysis.data.common.db.TestinContentProviderMonitor;

public class EventContentProvider extends TestinContentProviderMonitor {

    private final int eventCode = 1;
    private EventDbHelper dbHelper;
    private UriMatcher uriMatcher;

    public EventContentProvider(Context context) {
        super(context);
    }

    @Override
    public boolean onCreate(Context context) {
        // With a null context nothing is built, so match returns false and getDbHelper returns
        // null, yet creation still reports true.
        if (context != null){
            String authority = context.getApplicationContext().getPackageName()+ ".TestinContentProvider";
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "event",eventCode);

            dbHelper = new EventDbHelper(context);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean match(Uri uri) {
        if(uriMatcher != null){
            return uriMatcher.match(uri) == eventCode;
        }
        return false;
    }

    @Override
    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }
}
