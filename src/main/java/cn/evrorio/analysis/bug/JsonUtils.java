package cn.evrorio.analysis.bug;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The put helpers return the same object for chaining. A failed put leaves it unchanged and is
 * swallowed.
 */
public class JsonUtils
{
    public static JSONObject putString(JSONObject jsonobject, String s, String s1)
    {
        try
        {
            jsonobject.put(s, s1);
        }
        catch (JSONException jsonexception)
        {
            return jsonobject;
        }
        return jsonobject;
    }

    public static JSONObject putLong(JSONObject jsonobject, String s, long l)
    {
        try
        {
            jsonobject.put(s, l);
        }
        catch (JSONException jsonexception)
        {
            return jsonobject;
        }
        return jsonobject;
    }

    /**
     * Any throwable from put is logged, and the same array is returned.
     */
    public static JSONArray addItem(JSONArray jsonarray, Object obj)
    {
        try
        {
            jsonarray.put(obj);
        }
        catch (Throwable throwable)
        {
            LogUtils.e(throwable);
            return jsonarray;
        }
        return jsonarray;
    }
}
