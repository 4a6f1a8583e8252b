/*
 * Wraps one private SharedPreferences file chosen by name and opened from the application context;
 * editor returns a new Editor that the caller must commit or apply.
 */
package cn.evrorio.analysis.data.common.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以文件名区分的 SharedPreferences
 */
public class TestinPrefLoader {
    private final SharedPreferences preferences;

    public TestinPrefLoader(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences get() {
        return preferences;
    }

    public SharedPreferences.Editor editor() {
        return preferences.edit();
    }
}
