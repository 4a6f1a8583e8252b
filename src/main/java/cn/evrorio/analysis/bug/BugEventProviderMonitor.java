package cn.evrorio.analysis.bug;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.evrorio.analysis.data.common.db.TestinContentProviderMonitor;

public class BugEventProviderMonitor extends TestinContentProviderMonitor {

    private UriMatcher uriMatcher;
    private final int matchCode = 1;
    private BugEventDbHelper dbHelper;

    public BugEventProviderMonitor(Context context) {
        super(context);
    }

    @Override
    public boolean onCreate(Context context) {
        // match depends on uriMatcher, which is only built when onCreate receives a non-null
        // context.
        if (context != null){
            String authority = context.getApplicationContext().getPackageName() + ".TestinContentProvider";
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "bug_event", matchCode);
            dbHelper = new BugEventDbHelper(context);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for this URI.
        return null;
    }

    @Override
    public boolean match(Uri uri){
        return uriMatcher.match(uri) == matchCode;
    }

    @Override
    public SQLiteOpenHelper getDbHelper(){
        return this.dbHelper;
    }
}
