/*
 * Downloads the remote configuration at most once per download interval and merges concurrent
 * callers into a single request. requestConfig checks the freshness window and the allowed flag,
 * queues the caller's listener with an optional timeout, and sends a POST only when none is in
 * flight. onResponse or onError then drains the queue through notifyPendingListeners, which resets
 * the requesting flag. The pendingListeners list is the lock for both the queue and that flag.
 * Each PendingListener also locks on itself, so its timeout and the final result notify the
 * listener at most once.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.text.TextUtils;

import cn.evrorio.analysis.data.OnExpUpdateListener;
import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.common.BaseServer;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.TimerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置服务的核心类
 *
 */
public class ConfigServer extends BaseServer implements Callback {

    /**
     * Created lazily by getInstance and shared by every caller of it.
     */
    private static ConfigServer instance;

    private final List<PendingListener> pendingListeners;
    /**
     * True while a download is in flight; read and written only while holding the pendingListeners
     * lock.
     */
    private boolean requesting;
    private AllocationPrefs config;

    public ConfigServer(Context context) {
        super(context);
        this.pendingListeners = new ArrayList<PendingListener>();
        this.requesting = false;
        // Holds the last download time, interval, allowed flag, md5, device-info levels, stored
        // channels and first-run flag used below.
        config = AllocationPrefs.getInstance(context);
    }

    /**
     * Double-checked creation that relies on AppConfig.context having been set, as YouguoApi.init
     * does.
     */
    public static ConfigServer getInstance() {
        if (instance == null) {
            synchronized (ConfigServer.class) {
                if (instance == null) {
                    instance = new ConfigServer(AppConfig.context);
                }
            }
        }
        return instance;
    }

    public void fetchConfig() {
        requestConfig(null, 0);
    }

    /**
     * The listener receives false when the request is skipped, and true or false when the queued
     * request finishes; a timeout above zero arms a timer that answers false first.
     */
    public void requestConfig(OnExpUpdateListener listener, int timeout) {
        // 判断是否存在有效的配置信息, 然后再执行后面的操作
        if (System.currentTimeMillis() - config.getLastDownTime() <= config.getDownInterval()) {
            notifyListener(listener, false);
            return;
        }

        // When the configuration forbids the SDK, the listener is answered at once and nothing is
        // queued.
        if (!config.isAllowed()) {
            notifyListener(listener, false);
            return;
        }

        synchronized (pendingListeners) {
            // 首先判断是否已经在请求中，如果是先添加到pendingListeners中，
            // 等到结果返回后, 设置好配置参数,再通过onUpdate回调同时回调给调用方
            if (listener != null) {
                PendingListener pl = new PendingListener(listener, timeout);
                pendingListeners.add(pl);
            }

            // 如果正在请求中, 则不重复发送
            if (requesting) return;
            requesting = true;
            // Stamped before sending, so calls arriving during the request fall inside the
            // freshness window; onError clears it so a failure can be retried.
            config.setLastDownTime(System.currentTimeMillis());

            try {
                String params = buildRequestBody().toString();
                startRequest(AppConfig.baseUrl + "/sspserver/sdkDownConfig", params, this, true, true);
            } catch (Throwable e) {
                LogUtils.e(e);
                // A failure while building or starting the request goes through onError, so queued
                // listeners are answered and requesting is reset; the lock is reentrant, so
                // notifyPendingListeners can take it again here.
                onError(-1, e.toString());
            }
        }


    }

    /**
     * Sends the app key, platform, SDK version, the stored md5 and the client id, plus device info
     * that may be null.
     */
    private JSONObject buildRequestBody() throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put("pid", AppConfig.appKey);
        requestObject.put("pl", "android");
        requestObject.put("sv", "v1.0.2-beta");
        requestObject.put("md5", config.getMd5());
        requestObject.put("testin_id", TestinDataApi.getClientId(mContext));
        requestObject.put("di", buildDeviceInfo());
        return requestObject;
    }

    /**
     * Device-info levels 2 to 4 follow the stored configuration. testin_schan is sent only when a
     * current channel is missing from the stored set: stored {a,b} and current {a,c} sends it,
     * while stored {a,b,c} does not. Returns null on any error.
     */
    private JSONObject buildDeviceInfo() {
        try {
            JSONObject jsonObject = TestinAgent.getDeviceInfoByLevel(mContext,
                    true, true, config.isL2Enabled(),
                    config.isL3Enabled(),
                    config.isL4Enabled()
            );
            Set<String> sdkChannels = config.getSdkChannels();

            // 只要渠道发生变化, 就以JSONArray格式保存
            if (AppConfig.sdkChannels != null &&
                    (sdkChannels == null || !sdkChannels.containsAll(AppConfig.sdkChannels))) {
                jsonObject.put("testin_schan", new JSONArray(AppConfig.sdkChannels));
            }else {
                jsonObject.remove("testin_schan");
            }

            jsonObject.put("testin_first", config.isFirstRun());
            return jsonObject;
        }catch (Throwable t) {
            LogUtils.e(t);
        }
        return null;
    }

    @Override
    public void onResponse(String response) {
        // First-run and channel state are committed on any response, even an empty one, so they
        // are reported once.
        if (config.isFirstRun()) {
            config.setFirstRun(false);
        }
        // 执行后就删除缓存
        config.addSdkChannels(AppConfig.sdkChannels);
        AppConfig.sdkChannels = null;

        // Stays -1 when the body is empty, cannot be parsed, or has no errNo, and in those cases
        // nothing is applied.
        int errNo = -1;
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(response)) {
                json = new JSONObject(response);
                errNo = json.optInt("errNo", -1);
                // From here on json is the data object, which may be null.
                json = json.optJSONObject("data");
            }
        } catch (JSONException e) {
            LogUtils.e(e);
        }

        if (errNo != -1 &&
                errNo != 1501 &&
                errNo != 20003) {
            config.applyConfig(errNo, json);
        }
        // Listeners get true even when errNo excluded the config from being applied.
        notifyPendingListeners(true);
    }

    @Override
    public void onError(int code, String errorMsg) {
        LogUtils.W(errorMsg);
        // 重置本次请求的时间记录
        config.setLastDownTime(0);
        notifyPendingListeners(false);
    }

    /**
     * Cancels each timer, then notifies and nulls the listener under its own lock, so a timeout
     * already running finds null and stays silent. Clearing the queue and resetting requesting
     * last lets a new request start.
     */
    private void notifyPendingListeners(boolean updated) {
        // 将配置更新结果回调给所有调用者
        synchronized (pendingListeners) {
            for (PendingListener pl : pendingListeners) {
                pl.cancelTimeout();
                synchronized (pl) {
                    notifyListener(pl.listener, updated);
                    pl.listener = null;
                }
            }
            pendingListeners.clear();
            requesting = false;
        }
    }

    private void notifyListener(final OnExpUpdateListener listener, final boolean updated) {
        if (listener != null) {
            listener.onUpdate(updated);
        }
    }

    /**
     * Pairs a caller's listener with an optional timer that answers false if the download takes
     * too long.
     */
    private class PendingListener {
        private OnExpUpdateListener listener;
        private ScheduledFuture timeoutFuture;
        /**
         * Removes this entry from the queue, so the final result skips it, then answers false
         * once.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (pendingListeners) {
                    pendingListeners.remove(PendingListener.this);
                }
                synchronized (PendingListener.this) {
                    if (listener != null) {
                        notifyListener(listener, false);
                        listener = null;
                    }
                }
                cancelTimeout();
            }
        };

        private PendingListener(OnExpUpdateListener listener, int timeout) {
            this.listener = listener;
            // A timer is armed only for a non-null listener and a positive timeout; otherwise
            // timeoutFuture stays null.
            if (listener != null && timeout > 0) {
                timeoutFuture = TimerUtils.startTimer(timeoutRunnable, timeout);
            }
        }

        private void cancelTimeout() {
            TimerUtils.cancelTimer(timeoutFuture, false);
        }
    }
}
