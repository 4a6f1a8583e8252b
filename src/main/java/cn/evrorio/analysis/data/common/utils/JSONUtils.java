package cn.evrorio.analysis.data.common.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * 把 from 的每个键写入 into, 同名键以 from 为准; from 为 null 时不做任何事
     */
    public static void mergeJSONObject(JSONObject from, JSONObject into) throws JSONException {
        if (from == null || into == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    /**
     * 返回去掉第 index 项后的新数组
     */
    public static JSONArray remove(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }
}
