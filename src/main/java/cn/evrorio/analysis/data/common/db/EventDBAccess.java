/*
 * Stores analytics events as JSON text rows in one table, reached through the ContentResolver
 * wrappers of SqLiteDataAccess, and caps the table at 50 rows. addEvent inserts a row, then trims
 * the oldest rows through deleteLimitEvents. deleteLimitEvents finds the highest _id among the N
 * oldest rows and removes everything at or below it through deleteEvents. getEvents reads a batch
 * in _id order and returns the batch's last _id, so a caller can later delete exactly that batch
 * with deleteEvents.
 */
package cn.evrorio.analysis.data.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class: EventDBAccess
 * Acceso a la base de datos de eventos: inserción, recuento, lectura por lotes y borrado.
 * Al insertar se conservan como máximo 50 eventos; los más antiguos se eliminan.
 */

public abstract class EventDBAccess extends SqLiteDataAccess {
    private static EventDBAccess instance;
    /**
     * One value serves both as the row cap in addEvent and as the default batch size of
     * getEvents().
     */
    private final int DEFAULT_LIMIT = 50;

    public EventDBAccess(Context context) {
        super(context);
    }

    /**
     * 添加数据
     * @param eventInfo 数据
     * @return 当前数据库中的事件数目
     */
    public int addEvent(JSONObject eventInfo) {
        // Stays -1 when the insert path throws; a failed countEvents also yields -1, which skips
        // trimming.
        int count = -1;

        try{
            ContentValues values = new ContentValues();
            values.put("data", eventInfo.toString());
            insert(mUri, values);
            count = countEvents();
            // Example: 53 rows after the insert gives deleteLimitEvents(3); if 3 rows go, 50 is
            // returned. The result subtracts the rows actually deleted, not the number requested.
            if(count > DEFAULT_LIMIT){
                count -= deleteLimitEvents(count - DEFAULT_LIMIT);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 计算事务数目
     * @return 事物数目
     */
    public int countEvents() {
        int result = -1;
        Cursor cursor = null;
        try {
            // Using count(*) as the projection makes the query return one row whose first column
            // is the row count.
            cursor = query(mUri, new String[]{"count(*)"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch(Throwable e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public String[] getEvents(){
        return getEvents(DEFAULT_LIMIT);
    }

    /**
     * 取出数据
     * @param limit 最多取出多少条数据
     * @return [最后一条数据的 id, JSONArray.toString()]，无数据时返回 null
     */
    public String[] getEvents(int limit) {
        Cursor cursor = null;
        String lastId = null;
        String eventArrayJsonStr = null;

        try {
            // The LIMIT rides in sortOrder because query has no separate limit argument; rows come
            // oldest first by _id.
            cursor = query(mUri, null, null, null, "_id ASC LIMIT " + limit);
            if (cursor != null) {
                JSONArray array = new JSONArray();
                while (cursor.moveToNext()) {
                    // Because of the ascending order, the row seen last holds the largest _id of
                    // the batch.
                    if (cursor.isLast()) {
                        lastId = cursor.getString(cursor.getColumnIndex("_id"));
                    }
                    // An exception while parsing a row skips setting eventArrayJsonStr, so the
                    // method then returns null.
                    array.put(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
                }

                if (array.length() > 0) {
                    eventArrayJsonStr = array.toString();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Null covers both an empty table and any failure; otherwise index 0 is the last _id and
        // index 1 is the JSON array text.
        if (TextUtils.isEmpty(lastId) || TextUtils.isEmpty(eventArrayJsonStr)){
            return null;
        }
        String[] events = new String[2];
        events[0] = lastId;
        events[1] = eventArrayJsonStr;
        return events;
    }

    /**
     * 删除指定数据库多少数据
     * @param count 删除多少数据
     * @return 有效删除条数
     */
    public int deleteLimitEvents(int count) {
        int maxId = -1;
        Cursor cursor = null;
        try {
            // Picks the count oldest _id values; the last of them is the cut-off. For example,
            // count 3 over ids 10, 11, 12, 13 gives 12.
            cursor = query(mUri, new String[] {"_id"}, null, null,
                    "_id ASC LIMIT " + count);
            if (cursor != null && cursor.moveToLast()) {
                maxId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // -1 means the query found no rows or failed, so nothing is deleted and 0 is returned.
        if(maxId != -1) {
            // Deleting _id <= maxId removes exactly the rows selected above, since they hold the
            // smallest _id values.
            return deleteEvents(String.valueOf(maxId));
        } else {
            return 0;
        }
    }

    /**
     * 删除比指定 id 小的数据。包含指定 id 的数据
     * @param lastId 最大 id
     * @return 有效删除条数
     */
    public int deleteEvents(String lastId) {
        String where = null;
        String[] selectionArgs = null;

        // A null or empty lastId leaves the selection null, which deletes every row in the table.
        if (!TextUtils.isEmpty(lastId)) {
            where = "_id" + " <= ?";
            selectionArgs = new String[]{lastId};
        }
        return delete(mUri, where, selectionArgs);
    }
}
