/*
 * Preference-backed settings for bug reporting, stored under the "testin.bug.allocation" name.
 * updateFromJson copies the "bug" object from a response's "data" field into preferences. The
 * getters read the values back with the same defaults: feedback and errors enabled, 100 log items
 * and a log length of 10000.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.content.SharedPreferences;

import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.pref.TestinPrefLoader;

import org.json.JSONObject;

public class BugConfig extends TestinPrefLoader {

    private static BugConfig instance;
    private final int defaultLogLength = 10000;
    private final int defaultLogItems = 100;

    /**
     * Returns null if the first call passes a null context; once an instance exists, the context
     * argument is ignored.
     */
    public static BugConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (BugConfig.class) {
                if (instance == null && context != null) {
                    instance = new BugConfig(context);
                }
            }
        }
        return instance;
    }

    public BugConfig(Context context){
        super(context, "testin.bug.allocation");
    }

    public boolean isAllowed() {
        return TestinAgent.isLegal(BugSettings.appContext);
    }

    public void updateFromJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // A response without "data" or without "bug" leaves the stored values unchanged.
        if (data == null || !data.has("bug")) return;

        SharedPreferences.Editor editor = editor();
        JSONObject bug = data.optJSONObject("bug");

        // Each key missing from "bug" is written with its default, replacing any value stored
        // earlier.
        editor.putBoolean("feed", bug.optBoolean("feed", true));
        editor.putBoolean("err", bug.optBoolean("err", true));
        editor.putInt("slog_li", bug.optInt("slog_li", defaultLogItems));
        editor.putInt("slog_le", bug.optInt("slog_le", defaultLogLength));
        editor.apply();

    }

    public boolean isFeedEnabled() {
        return get().getBoolean("feed", true);
    }

    public boolean isErrorEnabled() {
        return get().getBoolean("err", true);
    }

    public int getLogItemLimit() {
        // These are the defaults used in updateFromJson.
        return get().getInt("slog_li", defaultLogItems);
    }

    public int getLogLengthLimit() {
        return get().getInt("slog_le", defaultLogLength);
    }
}
