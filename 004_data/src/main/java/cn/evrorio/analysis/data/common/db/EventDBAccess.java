package cn.evrorio.analysis.data.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventDBAccess extends SqLiteDataAccess {

    private final int DEFAULT_LIMIT = 50;

    private static EventDBAccess instance;

    public EventDBAccess(Context mContext) {
        super(mContext);
    }

    public int addEvent(JSONObject eventObject) {
        int limitSize;
        ContentValues cv = new ContentValues();
        cv.put("data", eventObject.toString());

        insert(mUri, cv);
        limitSize = countEvents();
        if (limitSize > DEFAULT_LIMIT) {
            int deletedSize = deleteLimitEvents(limitSize - DEFAULT_LIMIT);
            limitSize = limitSize - deletedSize;
        }

        return limitSize;
    }

    public int countEvents() {
        int size = -1;
        Cursor cursor = null;
        try {
            cursor = query(mUri, new String[]{"count(*)"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return size;
    }

    public String[] getEvents() {
        return getEvents(DEFAULT_LIMIT);
    }

    public String[] getEvents(int limit) {
        String recentId = null;
        String eventArr = null;

        Cursor cursor = null;
        try {
            String eventLimit = "_id" + " ASC LIMIT " + String.valueOf(limit);
            cursor = query(mUri, null, null, null, eventLimit);
            if (cursor != null) {
                JSONArray array = new JSONArray();

                while (cursor.moveToNext()) {
                    if (cursor.isLast()) {
                        recentId = cursor.getString(cursor.getColumnIndex("_id"));
                    }
                    JSONObject obj = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    array.put(obj);
                }

                if (array.length() > 0) {
                    eventArr = array.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(recentId) || TextUtils.isEmpty(eventArr)) {
            return null;
        }
        return new String[]{recentId, eventArr};
    }

    /**
     * 删除最早的 limit 条数据
     */
    public int deleteLimitEvents(int limit) {
        int recentId = -1;
        Cursor cursor = null;
        try {
            String eventLimit = "_id" + " ASC LIMIT " + String.valueOf(limit);
            cursor = query(mUri, new String[]{"_id"}, null, null, eventLimit);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    recentId = cursor.getInt(columnIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (recentId != -1) {
            return deleteEvents(recentId + "");
        }
        return 0;
    }

    public int deleteEvents(String beforeId) {
        String whereClause = null;
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(beforeId)) {
            whereArgs = new String[]{beforeId};
            whereClause = "_id" + " <= ?";
        }
        return delete(mUri, whereClause, whereArgs);
    }
}
