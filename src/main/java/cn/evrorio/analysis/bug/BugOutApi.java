/*
 * Acts as the static entry point that gates each public bug-reporting call on successful init and
 * an allowed app key. When the class loads, it registers a listener with the agent, adds an SDK
 * version attribute and registers an SDK channel name. The agent then calls the listener's init,
 * which runs initSdk, and forwards messages and foreground or background switches to
 * BugController. Each public hook checks isEnabled before handing work to BugTraceRecorder,
 * BugUserData, BugController or BugReporter. Any Throwable from a hook is logged instead of
 * reaching the host app.
 */
package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.agent.TestinListener;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BugOutApi {

    /**
     * Set only after BugController.init succeeds and never reset in this class, so later init
     * calls are ignored.
     */
    private static boolean initialized = false;

    /**
     * Receives the agent's callbacks. Messages and foreground or background switches are forwarded
     * without the isEnabled check; config changes go through only when isEnabled is true.
     */
    private static TestinListener listener = new TestinListener() {

        @Override
        public void init(TestinDataConfig config, Handler handler) {
            BugOutApi.initSdk(config, handler);
        }

        @Override
        public void handleMessage(Message msg) {
            BugController.getInstance().handleMessage(msg);
        }

        @Override
        public void onConfigChanged(JSONObject config) {
            if (isEnabled()) {
                BugReporter.getInstance().onConfigUpdated(config);
            }
        }

        @Override
        public void switchForeground(Activity activity) {
            // Foreground sends message 103 and background sends 102, both with an empty argument
            // array.
            BugController.getInstance().sendMessage(103, new Object[0]);
        }

        @Override
        public void switchBackground(Activity activity) {
            BugController.getInstance().sendMessage(102, new Object[0]);
        }
    };

    static {
        try {
            // Runs once, when the class is first loaded. A JSON error is logged and skips the
            // remaining steps of this block.
            TestinAgent.addTestinListener(listener);
            JSONObject attrs = new JSONObject();
            attrs.put("testin_bug_sv", "1.0.8");
            TestinAgent.addAttrs(attrs);
            if (!TextUtils.isEmpty("")) {
                TestinDataApi.addSDKChannel("");
            }
            TestinDataApi.addSDKChannel("bugout");
        } catch (JSONException e) {
            LogUtils.e(e);
        }
    }

    private static void initSdk(TestinDataConfig config, Handler handler) {

        // A null config, or an earlier successful init, makes this call do nothing.
        if (config == null || initialized) {
            return;
        } else if (initialized) {
            LogUtils.I("Bugout had been initialized!!!");
        }

        try {
            // The context is stored before the key check, so isEnabled and the user-data calls can
            // read it even if setup stops below.
            BugSettings.appContext = config.getContext();
            // A disallowed key returns before the controller starts, which leaves initialized
            // false and every public hook disabled.
            if (!BugConfig.getInstance(BugSettings.appContext).isAllowed()) {
                LogUtils.W("Bug appKey is illegal!");
                return;
            }
            BugController controller = BugController.getInstance();
            controller.init(config, handler);
            initialized = true;
            LogUtils.I("Bugout init successed!!!");
        } catch (Throwable e) {
            // An exception from controller init is logged and initialized stays false, so a later
            // init call tries again.
            LogUtils.writeErr(e);
        }
    }

    private static boolean isEnabled() {
        // The key is checked again through BugConfig on every call, not only at init.
        return initialized && BugConfig.getInstance(BugSettings.appContext).isAllowed();
    }


    /**
     * Each lifecycle hook passes true on resume and false on pause to BugTraceRecorder, for an
     * Activity or a Fragment.
     */
    public static void onResume(Activity activity) {
        try {
            if (isEnabled()) {
                BugTraceRecorder.getInstance().recordLifecycle(activity, true);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    public static void onPause(Activity activity) {
        try {
            if (isEnabled()) {
                BugTraceRecorder.getInstance().recordLifecycle(activity, false);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }

    public static void onResume(Fragment fragment) {
        try {
            if (isEnabled()) {
                BugTraceRecorder.getInstance().recordLifecycle(fragment, true);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    public static void onPause(Fragment fragment) {
        try {
            if (isEnabled()) {
                BugTraceRecorder.getInstance().recordLifecycle(fragment, false);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    /**
     * Passes each touch event, together with its activity, to recordClick.
     */
    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        try {
            if (isEnabled()) {
                BugTraceRecorder.getInstance().recordClick(activity, event);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }

    /**
     * Merges the given properties into the stored user data. removeUserInfo removes one key and
     * clearUserInfo removes all of them.
     */
    public static void setUserInfo(JSONObject properties) {
        try {
            if (isEnabled()) {
                BugUserData userData = BugUserData.getInstance(BugSettings.appContext);
                userData.mergeUserData(properties);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    public static void removeUserInfo(String key) {
        try {
            if (isEnabled()) {
                BugUserData userData = BugUserData.getInstance(BugSettings.appContext);
                userData.removeKey(key);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }

    public static void clearUserInfo() {
        try {
            if (isEnabled()) {
                BugUserData.getInstance(BugSettings.appContext).clearUserData();
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    public static void reportException(Throwable e) {
        try {
            if (isEnabled()) {
                // Forwards with the fixed arguments 1 and 0. The five-argument overload below lets
                // callers supply the name, message, stack text, type and lan values.
                BugController.getInstance().reportException(e, 1, 0);
            }
        } catch (Throwable e1) {
            LogUtils.writeErr(e1);
        }
    }

    public static void reportException(String name, String msg, String stacks, int type, int lan) {
        try {
            if (isEnabled()) {
                BugController.getInstance().reportBug(name, msg, stacks, type, lan);
            }
        } catch (Throwable t) {
            LogUtils.writeErr(t);
        }
    }

    /**
     * Implemented in native code. The library that provides it must be loaded before the first
     * call, or the call fails with UnsatisfiedLinkError.
     */
    public static native void setupBugoutNDK();

    public static void notifyError(String ndkError) {
        try {
            if (isEnabled()) {
                // Passes the native crash text to BugController as is.
                BugController.getInstance().reportNdkCrash(ndkError);
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }
    
    public static void onShake() {
        try {
            if (isEnabled()) {
                // Asks BugReporter to report a shake.
                BugReporter.getInstance().reportShake();
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }
}
