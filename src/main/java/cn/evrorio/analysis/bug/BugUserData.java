/*
 * Custom key-value data attached to bug reports, stored as a JSON string under "user_data" in the
 * "testin.bug.user" preferences. loadUserData parses that string once into the cached userData
 * object. mergeUserData, removeKey and clearUserData change the cache and write it back, and
 * toJsonString returns null when nothing is stored.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.text.TextUtils;

import cn.evrorio.analysis.data.common.pref.TestinPrefLoader;
import cn.evrorio.analysis.data.common.utils.JSONUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BugUserData extends TestinPrefLoader {

    private static BugUserData instance;
    private static final String TAG = BugUserData.class.getSimpleName();
    public JSONObject userData;

    public BugUserData(Context context) {
        super(context, "testin.bug.user");
    }

    public static BugUserData getInstance(Context context) {
        if (instance == null) {
            synchronized (BugUserData.class) {
                if (instance == null) {
                    instance = new BugUserData(context);
                }
            }
        }
        return instance;
    }

    public String toJsonString() {
        loadUserData();
        if (userData == null || userData.length() == 0) return null;
        return userData.toString();
    }

    /**
     * Parses only while the cache is null; a missing string or a parse failure yields an empty
     * object, so the result is never null.
     */
    private JSONObject loadUserData() {
        try {
            if (userData == null) {
                String json = get().getString("user_data", null);
                if (!TextUtils.isEmpty(json)) {
                    userData = new JSONObject(json);
                } else {
                    userData = new JSONObject();
                }
            }
        } catch (Throwable t) {
            LogUtils.e(t);
        }

        if (userData == null) {
            userData = new JSONObject();
        }

        return userData;
    }

    public synchronized void mergeUserData(JSONObject data) {
        // Null or empty input writes nothing.
        if (data == null || data.length() == 0) return;
        userData = loadUserData();

        if (userData == null) {
            userData = new JSONObject();
        }

        try {
            JSONUtils.mergeJSONObject(data, userData);
            // The whole merged object is written back; on a JSONException nothing is written.
            editor().putString("user_data", userData.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeKey(String key) {
        if (TextUtils.isEmpty(key)) return;
        loadUserData();
        if (userData.has(key)) {
            userData.remove(key);
            editor().putString("user_data", userData.toString()).apply();
        }
    }

    public synchronized void clearUserData() {
        loadUserData();
        // Empty data leaves the preferences untouched; otherwise the cache is nulled, and the next
        // load finds no stored string and starts from an empty object.
        if (userData.length() > 0) {
            userData = null;
            editor().remove("user_data").apply();
        }
    }

}
