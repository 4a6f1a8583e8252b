/*
 * Put helpers that swallow failures instead of throwing and return the same object or array, so
 * calls can be chained.
 */
package cn.evrorio.analysis.bug;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    /**
     * Only JSONException is caught, so a null json still throws NullPointerException, while a
     * rejected put leaves the object unchanged.
     */
    public static JSONObject putString(JSONObject json, String key, String value)
    {
        try
        {
            json.put(key, value);
        }
        catch (JSONException ignored)
        {
            return json;
        }
        return json;
    }

    public static JSONObject putLong(JSONObject json, String key, long value)
    {
        try
        {
            json.put(key, value);
        }
        catch (JSONException ignored)
        {
            return json;
        }
        return json;
    }

    /**
     * Unlike the two puts, this catches and logs any Throwable, so a null array yields null
     * instead of throwing.
     */
    public static JSONArray addItem(JSONArray array, Object item)
    {
        try
        {
            array.put(item);
        }
        catch (Throwable throwable)
        {
            LogUtils.e(throwable);
            return array;
        }
        return array;
    }
}
