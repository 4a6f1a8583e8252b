/*
 * Binds the event access layer to the event provider: bindUri builds the same authority and path
 * that EventContentProvider registers, and bindMonitor creates that provider.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.net.Uri;

import cn.evrorio.analysis.data.common.db.EventDBAccess;
import cn.evrorio.analysis.data.common.db.TestinContentProviderMonitor;

public class EventDatabase extends EventDBAccess {
    private static EventDatabase instance;
    /**
     * Lazy singleton; only the context from the first call is kept.
     */
    public static EventDatabase getInstance(Context context){
        if (instance == null){
            instance = new EventDatabase(context);
        }
        return instance;
    }
    public EventDatabase(Context context){
        super(context);
    }
    @Override
    public Uri bindUri(Context context) {
        return Uri.parse("content://"+ context.getApplicationContext().getPackageName()+".TestinContentProvider/"+"event");
    }

    @Override
    public TestinContentProviderMonitor bindMonitor(Context context) {
        return new EventContentProvider(context);
    }
}
