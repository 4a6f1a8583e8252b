/*
 * Queue of bug events in the bug_event table, reached through the content URI from bindUri and the
 * inherited query, insert and delete calls. saveReport turns a BugReport into a type-3 event, and
 * insertEvent writes a row and then trims the table to the ten highest _id values. queryEvents
 * reads the oldest rows first, and deleteOldest, deleteUpTo and deleteById remove rows once they
 * are handled.
 */
package cn.evrorio.analysis.bug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.evrorio.analysis.data.common.db.SqLiteDataAccess;
import cn.evrorio.analysis.data.common.db.TestinContentProviderMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BugEventStore extends SqLiteDataAccess {

    private final int maxRecords = 10;
    private static BugEventStore instance;

    public static BugEventStore getInstance(Context context) {
        if (instance == null) {
            instance = new BugEventStore(context);
        }
        return instance;
    }

    public BugEventStore(Context context) {
        super(context);
    }

    @Override
    public Uri bindUri(Context context){
        return Uri.parse("content://" + context.getApplicationContext().getPackageName() + ".TestinContentProvider/bug_event");
    }

    @Override
    public TestinContentProviderMonitor bindMonitor(Context context){
        // Builds the monitor from BugSettings.appContext, not from the context argument.
        return new BugEventProviderMonitor(BugSettings.appContext);
    }

    public void saveReport(BugReport report){
        if (report == null) return;
        // A synchronous load reuses extraData if the background collection started by
        // createInstance has already finished.
        JSONObject data = report.loadExtraData(false);
        // If data is null, insertEvent below drops the report.
        if (data != null) {
            try {
                data.put("testin_bug_title", report.title);
                data.put("testin_bug_desc", report.description);
                data.put("testin_ori", report.orientation);
                data.put("testin_bug_steps", report.steps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both image_path and data are NOT NULL columns, which is why insertEvent rejects nulls; 3
        // is the type used for reports.
        insertEvent(report.imagePath, data, 3);
    }

    public void insertEvent(String imagePath, JSONObject data, int type){
        if (imagePath == null || data == null) return;

        ContentValues values = new ContentValues();
        values.put("image_path",imagePath);
        values.put("data",data.toString());
        values.put("type",type);
        insert(mUri,values);

        // With 12 rows, deleteOldest(2) removes the two lowest ids; a failed count of -1 skips
        // trimming.
        int count = countEvents();
        if (count > maxRecords){
            deleteOldest(count - maxRecords);
        }
    }

    public int countEvents() {
        // -1 signals a null cursor or a query failure.
        int count = -1;

        Cursor cursor = null;
        try {
            cursor = query(mUri, new String[]{"count(*)"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    public List<BugEventRecord> queryEvents(int limit){
        Cursor cursor = null;
        try {
            // The LIMIT clause rides inside the sort-order string, and rows come back oldest
            // first.
            cursor = query(mUri, null, null, null, "_id ASC LIMIT " + limit);
            if (cursor == null) {
                return null;
            }

            List<BugEventRecord> list = new ArrayList<BugEventRecord>();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String data = cursor.getString(cursor.getColumnIndex("data"));
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
                list.add(new BugEventRecord(id, type, data, imagePath));
            }

            // An empty list means the table is empty; null means a null cursor or an error.
            return list;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public int deleteOldest(int limit) {
        Cursor cursor = null;
        int id = -1;
        try {
            // Reads the limit lowest ids and uses the last one as a cutoff. For ids 4, 5 and 7
            // with limit 2 the cutoff is 5, and deleteUpTo removes 4 and 5.
            cursor = query(mUri, new String[]{"_id"}, null, null, "_id ASC LIMIT " + limit);
            if (cursor != null && cursor.moveToLast()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (id != -1) {
            return deleteUpTo(id);
        }

        // Returns 0 when no row was found or the query failed.
        return 0;
    }

    public int deleteUpTo(int lastId) {
        return delete(mUri, "_id <= ?", new String[]{lastId + ""});
    }

    public int deleteById(int id) {
        String[] selectionArgs = new String[]{id + ""};
        String selection = "_id = ?";
        return delete(mUri, selection, selectionArgs);
    }

}
