/*
 * Loads one ad for an ad seat and reports its exposure and click. loadAd submits an AdRequest to a
 * shared ten-thread pool, and the request builds its signed body when it runs, then posts it. The
 * response returns to onResponse or onError here, which parse an AdInfo or an error message and
 * pass it to dispatchResult. dispatchResult moves the call to the main thread before the
 * OnAdGetListener sees it. adExposed and adClick send through MessageDispatcher at most once per
 * instance, and nothing is sent until an ad has been received.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.net.HttpPostRequest;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.MD5Utils;
import cn.evrorio.analysis.youguo.bean.AdInfo;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGAdServer implements Callback {

    /**
     * Shared by every instance, so at most ten ad requests run at once across the process.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(10);
    private Context context;
    private OnAdGetListener listener;
    private String adSeatId;
    private boolean supportIncentiveVideo = false;
    private Future future;
    /**
     * Created once on first off-main-thread delivery and shared by all instances.
     */
    private static Handler mainHandler;
    private AdInfo adInfo;

    /**
     * Sent as reqType in reportEvent to tell exposure from click.
     */
    private final int EXPOSE_TYPE = 1;
    private final int CLICK_TYPE = 2;

    /**
     * Once set, further calls to adExposed and adClick only log.
     */
    private boolean exposed;
    private boolean clicked;

    public YGAdServer(Context context, String adSeatId) {
        this.context = context.getApplicationContext();
        this.adSeatId = adSeatId;
    }

    /**
     * 提交异步任务
     * @param runnable 非空
     */
    public Future submitTask(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * 开启激励式视频支持
     * @param support 是否开启激励式视频支持
     */
    public void setSupportIncentiveVideo(boolean support) {
        this.supportIncentiveVideo = support;
    }

    public void adExposed() {
        if (exposed) {
            LogUtils.I("该广告已经被曝光");
            return;
        }
        reportEvent(EXPOSE_TYPE);
        exposed = true;
    }

    public void adClick() {
        // Published globally before the duplicate check, so the setting of the most recently
        // clicked instance applies.
        AppConfig.supportIncentiveVideo = supportIncentiveVideo;
        if (clicked) {
            LogUtils.I("该广告已经被点击");
            return;
        }
        reportEvent(CLICK_TYPE);

        clicked = true;
    }

    private void reportEvent(int type) {
        // Requires a received ad, because the report carries its contentId.
        if (TextUtils.isEmpty(adSeatId) || adInfo == null) {
            LogUtils.W("请先获取广告素材");
            return;
        }

        try {
            JSONObject object = new JSONObject();
            object.put("reqType", type);
            object.put("adSeatId", adSeatId);
            object.put("contentId", adInfo.getContentId());
            MessageDispatcher.getInstance().sendTrack(object);
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }


    /**
     * 设置广告请求监听器
     * @param listener not null
     */
    public void setOnAdGetListener(OnAdGetListener listener) {
        this.listener = listener;
    }

    /**
     * Cancelling with interrupt may stop a running request; with the listener null, any later
     * result is discarded.
     */
    public void release() {
        try {
            listener = null;
            if (future != null) {
                future.cancel(true);
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * Does nothing silently before initialization; a repeated call replaces future, so release
     * cancels only the latest load.
     */
    public void loadAd() {
        try {
            if (!YouguoApi.isInit()) return;
            future = submitTask(new AdRequest(AppConfig.baseUrl + "/sspserver/ad/api/adseatcontent", adSeatId, this));
        } catch (Throwable e) {
            dispatchResult("获取广告信息失败");
            LogUtils.e(e);
        }
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * targetUrl and adSeatUrl are required and throw when missing; reqId and contentId default to
     * empty, and size to 0.
     */
    private AdInfo parseAdInfo(JSONObject object) throws JSONException {
        AdInfo adInfo = new AdInfo();
        adInfo.setAdSeatId(adSeatId);
        adInfo.setTargetUrl(object.getString("targetUrl"));
        adInfo.setReqId(object.optString("reqId"));
        adInfo.setContentId(object.optString("contentId"));
        adInfo.setAdSeatUrl(object.getString("adSeatUrl"));
        JSONObject material = object.optJSONObject("material");
        if (material != null) {
            adInfo.setImgWidth(material.optInt("width"));
            adInfo.setImgHeight(material.optInt("height"));
        }
        return adInfo;
    }

    /**
     * Only code 10000 counts as success. Another code with no message yields an empty error
     * string. An empty body, or a body that cannot be parsed, yields the generic failure text.
     */
    @Override
    public void onResponse(String response) {
        String error = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optInt("code") != 10000) {
                    error = jsonObject.optString("message");
                }else {
                    // Runs before parsing, so first-run and channels are committed even if the
                    // data object turns out incomplete.
                    saveFirstRunAndChannels();
                    adInfo = parseAdInfo(jsonObject.getJSONObject("data"));
                    if (adInfo != null) {
                        dispatchResult(adInfo);
                        return;
                    }
                }
            } catch (Throwable t) {
                LogUtils.e(t);
            }
        }

        dispatchResult(error == null ? "获取信息失败" : error);
    }
    private void saveFirstRunAndChannels() {
        try {
            AllocationPrefs configPrefs = AllocationPrefs.getInstance(this.context);
            if (configPrefs.isFirstRun()) {
                configPrefs.setFirstRun(false);
            }

            configPrefs.addSdkChannels(AppConfig.sdkChannels);
            AppConfig.sdkChannels = null;
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void onError(int code, String errorMsg) {
        try {
            dispatchResult(errorMsg);
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * 确保回调方法在主线程被调用
     * @param result 包含错误信息或广告配置的实体
     */
    private void dispatchResult(final Object result) {
        try {
            if (listener == null) return;
            if (!DeviceInfoUtils.isMainThread()) {
                if (mainHandler == null) {
                    synchronized (YGAdServer.class) {
                        if (mainHandler == null) {
                            mainHandler = new Handler(Looper.getMainLooper());
                        }
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverResult(result);
                    }
                });
            }else {
               deliverResult(result);
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * Anything other than an AdInfo is treated as a failure message string.
     */
    private void deliverResult(Object result) {
        try {
            if (listener == null) return;
            if (result instanceof AdInfo) {
                listener.onReceived((AdInfo) result);
            }else {
                listener.onFailed((String) result);
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * Inner request tied to this server's context; its body is built on the worker thread when it
     * runs.
     */
    class AdRequest extends HttpPostRequest {

        private String adSeatId;

        public AdRequest(String url, String adSeatId, Callback callback) {
            super(url, null, callback);
            this.adSeatId = adSeatId;
            setGzip(false);
            setEncrypt(false);      // 广告请求不加密
        }

        @Override
        public void run() {
            try {
                this.params = buildRequestBody();

                // A body that could not be built is reported with code 100001 instead of being
                // sent.
                if (params == null) {
                    if (callback != null) {
                        callback.onError(100001, "获取广告信息失败");
                    }
                    return;
                }
                LogUtils.e(params);

                super.run();
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }

        private String buildRequestBody() {
            try {
                JSONObject jsonObject = new JSONObject();
                long reqTime = System.currentTimeMillis();
                String appKey = AppConfig.appKey;
                String reqId = UUID.randomUUID().toString();
                String deviceId = TestinDataApi.getClientId(context);
                // Same concatenation order as the tracking sign: appKey, deviceId, adSeatId,
                // reqId, reqTime.
                String sign = MD5Utils.md5(appKey + deviceId + adSeatId + reqId + reqTime);
                jsonObject.put("appKey", appKey);
                jsonObject.put("adSeatId", adSeatId);
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("reqId", reqId);
                jsonObject.put("sdkVersion", "1.0.2-beta");
                jsonObject.put("reqTime", reqTime);
                jsonObject.put("platform", "android");
                jsonObject.put("sign", sign);

                // Index 0 is sent as emulator, 1 as hook and 2 as root.
                boolean[] flags = AllocationPrefs.getInstance(context).getEnvironmentFlags();

                jsonObject.put("root", flags[2]);
                jsonObject.put("hook", flags[1]);
                jsonObject.put("emulator", flags[0]);
                jsonObject.put("deviceInfo", buildDeviceInfo());
                return jsonObject.toString();
            } catch (Throwable t) {
                LogUtils.e(t);
            }
            return null;
        }

        private JSONObject buildDeviceInfo() {
            try {
                // Uses fixed device-info levels, unlike the configuration request, which reads
                // them from the stored configuration.
                JSONObject jsonObject = TestinAgent.getDeviceInfoByLevel(YGAdServer.this.context,
                        true, true, true, false,false);
                AllocationPrefs configPrefs = AllocationPrefs.getInstance(context);

                Set<String> sdkChannels = configPrefs.getSdkChannels();
                // Same rule as the configuration request: channels go out only when one is not yet
                // stored.
                if (AppConfig.sdkChannels != null &&
                        (sdkChannels == null || !sdkChannels.containsAll(AppConfig.sdkChannels))) {
                    jsonObject.put("testin_schan", new JSONArray(AppConfig.sdkChannels));
                }else {
                    jsonObject.remove("testin_schan");
                }

                jsonObject.put("testin_first", configPrefs.isFirstRun());
                return jsonObject;
            }catch (Throwable t) {
                LogUtils.e(t);
            }
            return null;
        }
    }
}
