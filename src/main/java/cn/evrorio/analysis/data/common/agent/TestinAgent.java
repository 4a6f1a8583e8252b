package cn.evrorio.analysis.data.common.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.TestinDataState;
import cn.evrorio.analysis.data.common.TestinActivityLifecycleCallbacks;
import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.net.HttpPostRequest;
import cn.evrorio.analysis.data.common.pref.TestinPrefLoader;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.JSONUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.NetUtils;
import cn.evrorio.analysis.data.data.statics.TrackType;
import cn.evrorio.analysis.data.utils.DataDeviceUtils;
import cn.evrorio.analysis.data.utils.MacUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据 SDK 的核心: 事件队列与上报, 子 SDK 监听, 前后台切换, 服务端配置.
 * 所有上报在 handler 线程执行; 消息 1 上报队列中的事件, 每条消息都转交给各监听的 handleMessage.
 */
public class TestinAgent {
    private static final int MSG_UPLOAD = 1;
    private static final long UPLOAD_DELAY_MS = 3000;
    private static final String DEFAULT_SERVER = "https://data.example";

    private static final List<TestinListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> queue = new ArrayList<>();
    private static final JSONObject attrs = new JSONObject();
    private static String apiServer = DEFAULT_SERVER;
    private static String appKey;
    private static Context context;
    private static TestinPrefLoader prefs;
    private static Handler handler;
    private static Context callbacksApp;
    private static volatile boolean uploadDone = true;

    public static void addTestinListener(TestinListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void addAttrs(JSONObject json) {
        try {
            synchronized (attrs) {
                JSONUtils.mergeJSONObject(json, attrs);
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public static String getApiServer() {
        return apiServer;
    }

    /**
     * 启动: handler 线程, 生命周期回调, 各监听的 init, 然后向数据服务器请求配置
     */
    public static synchronized void init(Context ctx, String key, TestinDataConfig config) {
        context = ctx.getApplicationContext();
        appKey = key;
        prefs = new TestinPrefLoader(context, "testin.data.config");
        if (!TextUtils.isEmpty(config.getServerUrl())) {
            apiServer = config.getServerUrl();
        }
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TestinAgent");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_UPLOAD) {
                        upload();
                    }
                    for (TestinListener listener : listeners) {
                        try {
                            listener.handleMessage(msg);
                        } catch (Throwable e) {
                            LogUtils.writeErr(e);
                        }
                    }
                }
            };
        }
        if (context instanceof Application && callbacksApp != context) {
            callbacksApp = context;
            ((Application) context).registerActivityLifecycleCallbacks(new TestinActivityLifecycleCallbacks(displayListener));
        }
        for (TestinListener listener : listeners) {
            try {
                listener.init(config, handler);
            } catch (Throwable e) {
                LogUtils.writeErr(e);
            }
        }
        requestConfig();
        scheduleUpload();
    }

    private static final TestinActivityLifecycleCallbacks.AppDisplayStateListener displayListener =
            new TestinActivityLifecycleCallbacks.AppDisplayStateListener() {
                @Override
                public void switchForeground(Activity activity) {
                    track("testin_start", TrackType.START, null);
                    for (TestinListener listener : listeners) {
                        listener.switchForeground(activity);
                    }
                }

                @Override
                public void switchBackground(Activity activity) {
                    track("testin_end", TrackType.END, null);
                    for (TestinListener listener : listeners) {
                        listener.switchBackground(activity);
                    }
                }
            };

    /**
     * 应用 key 已设置, 且数据服务器最近一次的回答不是拒绝码(10007, 10009); 尚无回答时允许
     */
    public static boolean isLegal(Context ctx) {
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }
        int code = prefs == null ? 0 : prefs.get().getInt("code", 0);
        return code != 10007 && code != 10009;
    }

    private static void requestConfig() {
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", appKey);
            body.put("pl", "android");
            body.put("testin_id", TestinDataApi.getClientId(context));
            handler.post(new HttpPostRequest(apiServer + "/data/config", body.toString(), new Callback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        prefs.editor().putInt("code", json.optInt("errNo", 0)).commit();
                        LogUtils.I("data config fetched: " + json.optInt("errNo", 0));
                        for (TestinListener listener : listeners) {
                            listener.onConfigChanged(json);
                        }
                    } catch (Throwable e) {
                        LogUtils.e(e);
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    LogUtils.W("data config failed: " + errorMsg);
                }
            }));
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * 事件入队(名称, 时间, 类型, 属性加公共属性), 约 3 秒后上报, 已有待上报时不重复安排
     */
    public static void track(String event, int type, JSONObject properties) {
        try {
            JSONObject props = new JSONObject();
            JSONUtils.mergeJSONObject(properties, props);
            synchronized (attrs) {
                JSONUtils.mergeJSONObject(attrs, props);
            }
            JSONObject item = new JSONObject();
            item.put("event", event);
            item.put("time", System.currentTimeMillis());
            item.put("type", type);
            item.put("appKey", appKey);
            item.put("properties", props);
            synchronized (queue) {
                queue.add(item);
                uploadDone = false;
            }
            scheduleUpload();
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    private static void scheduleUpload() {
        if (handler != null && !handler.hasMessages(MSG_UPLOAD)) {
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, UPLOAD_DELAY_MS);
        }
    }

    /**
     * 进程即将结束: 立即上报队列
     */
    public static void uploadNow() {
        if (handler != null) {
            handler.removeMessages(MSG_UPLOAD);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_UPLOAD));
        }
    }

    public static boolean lastDataUploadDone() {
        return uploadDone;
    }

    /**
     * 以 gzip 的 JSON 数组上报队列; 失败的事件留在队列中
     */
    private static void upload() {
        final List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty() || TextUtils.isEmpty(appKey)) {
                return;
            }
            batch = new ArrayList<>(queue);
        }
        String testinId = TestinDataApi.getClientId(context);
        JSONArray array = new JSONArray();
        for (JSONObject item : batch) {
            try {
                item.put("testin_id", testinId);
            } catch (Throwable e) {
                LogUtils.e(e);
            }
            array.put(item);
        }
        new HttpPostRequest(apiServer + "/data/upload", array.toString(), new Callback() {
            @Override
            public void onResponse(String response) {
                synchronized (queue) {
                    queue.removeAll(batch);
                    uploadDone = queue.isEmpty();
                }
                LogUtils.I("events uploaded: " + batch.size());
            }

            @Override
            public void onError(int code, String errorMsg) {
                LogUtils.W("events upload failed, kept: " + errorMsg);
                uploadDone = true;
            }
        }).run();
    }

    /**
     * 基本设备信息, 每次调用返回新对象
     */
    public static JSONObject getDeviceInfo(Context ctx) {
        JSONObject info = new JSONObject();
        try {
            Point screen = DeviceUtils.getScreenSize(ctx);
            PackageInfo pkg = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            info.put("testin_model", DeviceUtils.getModel());
            info.put("testin_brand", DeviceUtils.getBrand());
            info.put("testin_manu", DeviceUtils.getManufacturer());
            info.put("testin_os", Build.VERSION.RELEASE);
            info.put("testin_screen", screen.x + "x" + screen.y);
            info.put("testin_pkg", ctx.getPackageName());
            info.put("testin_appv", pkg.versionName);
            info.put("testin_id", TestinDataApi.getClientId(ctx));
            info.put("testin_net", NetUtils.getNetworkName(ctx));
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return info;
    }

    /**
     * 按级别收集设备信息: basic 基本信息, identifiers 标识, apps 应用, surroundings 周边环境, inputsSensorsFonts 输入法/传感器/字体; 另带 testin_schan
     */
    public static JSONObject getDeviceInfoByLevel(Context ctx, boolean basic, boolean identifiers, boolean apps, boolean surroundings, boolean inputsSensorsFonts) {
        JSONObject info = basic ? getDeviceInfo(ctx) : new JSONObject();
        // 每组单独捕获异常, 一项取不到不影响其他组
        if (identifiers) {
            try {
                info.put("testin_imei", DataDeviceUtils.getIMEI(ctx));
                info.put("testin_aid", DataDeviceUtils.getAndroidId(ctx));
                info.put("testin_serial", DataDeviceUtils.getDeviceSerial(ctx));
                info.put("testin_bmac", DataDeviceUtils.getBlueMac(ctx));
                info.put("testin_mac", MacUtils.getMac(ctx));
                info.put("testin_sign", DataDeviceUtils.getSignMd5Str(ctx));
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
        if (apps) {
            try {
                info.put("testin_apps", DataDeviceUtils.getInstalledApps(ctx));
                info.put("testin_rapps", DataDeviceUtils.getRunningApp(ctx));
                info.put("testin_rproc", DataDeviceUtils.getRunningProcess(ctx));
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
        if (surroundings) {
            try {
                TestinDataState.wifiScanAllowed = true;
                Set<String> wifis = DataDeviceUtils.getWifiNames(ctx);
                info.put("testin_wifis", wifis == null ? null : new JSONArray(wifis));
                info.put("testin_bt", DataDeviceUtils.getBondedBluetooth(ctx));
                info.put("testin_gps", DataDeviceUtils.hasGps(ctx));
                info.put("testin_boot", DataDeviceUtils.getSysStartTime());
                info.put("testin_imsi2", DataDeviceUtils.getSecondSubscriberId(ctx));
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
        if (inputsSensorsFonts) {
            try {
                info.put("testin_ime", DataDeviceUtils.getInputMethods(ctx));
                List<String> sensors = DataDeviceUtils.getSensors(ctx);
                info.put("testin_sensors", sensors == null ? null : new JSONArray(sensors));
                String[] fonts = DataDeviceUtils.getSysFonts(ctx);
                info.put("testin_fonts", fonts == null ? null : new JSONArray(Arrays.asList(fonts)));
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
        try {
            synchronized (TestinDataState.sdkChannels) {
                if (!TestinDataState.sdkChannels.isEmpty()) {
                    info.put("testin_schan", new JSONArray(TestinDataState.sdkChannels));
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return info;
    }

    /**
     * 带 FLAG_SECURE 的窗口不截图
     */
    public static boolean isIgnore(View view) {
        if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }
        return (((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
