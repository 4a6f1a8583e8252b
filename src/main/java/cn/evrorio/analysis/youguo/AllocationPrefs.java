/*
 * Keeps allocation settings for the current app key in shared preferences: a status code that
 * gates isAllowed, a download interval, an md5, three level switches, a last download time, a
 * first-run flag, a growing set of channel names and three environment flags. applyConfig writes a
 * server response, and the getters read values back with fixed defaults. The status code and the
 * environment flags are also cached in fields after their first read, and their setters update the
 * cache and the store together.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.evrorio.analysis.data.common.pref.TestinPrefLoader;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.TestinUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class AllocationPrefs extends TestinPrefLoader {
    /**
     * Three hours in milliseconds, 3 × 3600 × 1000 = 10,800,000, used until a config stores an
     * interval.
     */
    private final long defaultDownInterval = 3 * 3600 * 1000L;
    private static volatile AllocationPrefs instance;
    private int code = -1;
    /**
     * Boxed so that null means the flag has not yet been read from the store.
     */
    private Boolean emulatorFlag, hookFlag, rootFlag;

    /**
     * Double-checked lazy creation; only the context of the first call is used.
     */
    public static AllocationPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AllocationPrefs.class) {
                if (instance == null) {
                    instance = new AllocationPrefs(context);
                }
            }
        }
        return instance;
    }

    public AllocationPrefs(Context context) {
        // The file name ends with the app key, so each key has its own store.
        super(context, "testin.youguo.allocation" + AppConfig.appKey);
    }

    public boolean isAllowed() {
        if (TextUtils.isEmpty(AppConfig.appKey)) {
            return false;
        }
        // load the stored code once
        if (code == -1) {
            code = get().getInt("code", 0);
        }

        // Any other code allows, including the default 0 when nothing has been stored.
        return code != 10007 && code !=10009;
    }

    public long getDownInterval() {
        return get().getLong("downInterval", defaultDownInterval);
    }

    public String getMd5() {
        return get().getString("md5", null);
    }

    public long getLastDownTime() {
        return get().getLong("lastDownTime", 0);
    }

    public void setLastDownTime(long time) {
        get().edit().putLong("lastDownTime", time).apply();
    }

    public boolean isL2Enabled() {
        return get().getBoolean("l2", true);
    }

    public boolean isL3Enabled() {
        return get().getBoolean("l3", true);
    }

    public boolean isL4Enabled() {
        return get().getBoolean("l4", false);
    }

    public void applyConfig(int code, JSONObject data) {
        SharedPreferences.Editor edit = get().edit();
        this.code = code;
        edit.putInt("code", code);
        // md5 is removed first so that, when data is null, no earlier md5 survives. The interval and
        // flags keep their previous values in that case.
        edit.remove("md5");
        if (data != null) {
            // "di" arrives in seconds and is stored in milliseconds, so 60 becomes 60,000; a
            // response without "di" gets 0 from optLong, which is stored as is.
            long downInterval = data.optLong("di");
            String md5 = data.optString("md5");
            boolean l2 = data.optBoolean("l2", true);
            boolean l3 = data.optBoolean("l3", true);
            boolean l4 = data.optBoolean("l4", false);
            edit.putLong("downInterval", downInterval * 1000L);
            edit.putString("md5", md5);
            edit.putBoolean("l2", l2);
            edit.putBoolean("l3", l3);
            edit.putBoolean("l4", l4);
        }
        // The code field was set above, so isAllowed sees the new code before the asynchronous
        // apply finishes.
        edit.apply();
    }


    public boolean isFirstRun() {
       return get().getBoolean("isFirst", true);
    }

    public void setFirstRun(boolean firstRun) {
        editor().putBoolean("isFirst", firstRun).apply();
    }

    /**
     * Null or empty input leaves the store untouched; duplicates collapse in the set, and any
     * failure is logged instead of thrown.
     */
    public void addSdkChannels(Set<String> sdkChannels) {
        try {
            if (sdkChannels == null || sdkChannels.size() == 0) return;
            Set<String> newSdkChannels = getSdkChannels();
            if (newSdkChannels == null) {
                newSdkChannels = new HashSet<>();
            }
            newSdkChannels.addAll(sdkChannels);
            editor().putString("SDKChannels", TestinUtils.set2String(newSdkChannels)).apply();
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public Set<String> getSdkChannels() {
        return TestinUtils.string2Set(get().getString("SDKChannels", null));
    }

    /**
     * Returns a new array ordered emulator, hook, root; each flag defaults to false when it was
     * never stored.
     */
    public synchronized boolean[] getEnvironmentFlags() {
        if (emulatorFlag == null) {
            emulatorFlag = get().getBoolean("isEmulator", false);
        }
        if (hookFlag == null) {
            hookFlag = get().getBoolean("isHook", false);
        }
        if (rootFlag == null) {
            rootFlag = get().getBoolean("isRoot", false);
        }
        return new boolean[]{emulatorFlag, hookFlag, rootFlag};
    }

    public synchronized void setEnvironmentFlags(boolean emulator, boolean hook, boolean root) {
        this.hookFlag = hook;
        this.emulatorFlag = emulator;
        this.rootFlag = root;
        editor().putBoolean("isEmulator", emulator)
                .putBoolean("isHook", hook)
                .putBoolean("isRoot", root).apply();
    }
}
