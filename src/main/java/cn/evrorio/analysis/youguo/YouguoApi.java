/*
 * Initializes the SDK and gates ad loading. A static block registers a listener, so the host SDK's
 * auto-init for the name youguo runs init. init stores the key, the application context, a copy of
 * pending channels and the multi-process flag in AppConfig. It initializes MessageDispatcher and
 * sets initialized only when the stored configuration allows the SDK. isInit checks that
 * permission again on each call, and supportWebView exposes a JavaScript bridge named youguoApi.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.HashSet;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.TestinDataState;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.youguo.view.YouGuoJavaScriptInteface;

public class YouguoApi {
    private static boolean initialized;

    static {
        try {
            // 触发 SDK 自动初始化
            TestinDataApi.addSDKInitListener(new TestinDataApi.SDKInitListener() {
                @Override
                public void init(String name, Context context, String appKey, TestinDataConfig config) {
                    if ("youguo".equals(name)) {
                        YouguoApi.init(context, appKey, config);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化Api
     * @param context Application
     * @param appKey    appKey
     */
    public static void init(Context context, String appKey) {
        init(context, appKey, null);
    }

    /**
     * 初始化SDK
     *
     * @param context   上下文非空
     * @param appKey    分配的key
     * @param config    Config实例
     */
    public static void init(Context context, String appKey, TestinDataConfig config) {
        try {
            AppConfig.appKey = appKey;
            AppConfig.context = context.getApplicationContext();
            // Copies the pending channels; the copy is reported with the next request and cleared
            // after a response stores it.
            if (!TestinDataState.sdkChannels.isEmpty()) AppConfig.sdkChannels = new HashSet<>(TestinDataState.sdkChannels);
            if (config != null && config.getMultiProcess() != null) {
                AppConfig.multiProcess = config.getMultiProcess();
            }

            // When the SDK is not allowed, the AppConfig values stay set but initialized remains
            // false.
            if (checkReady()) {
                MessageDispatcher.getInstance().init(AppConfig.context, config);
                LogUtils.I("Youguo init successed!!!");
                initialized = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * True only after a successful init and while the configuration still allows the SDK.
     */
    public static boolean isInit() {
        if (!initialized) LogUtils.W("sdk not init!");
        else return checkReady();
        return false;
    }

    private static boolean checkReady() {
        return AllocationPrefs.getInstance(AppConfig.context).isAllowed();
    }

    public static void supportWebView(WebView webView) {
        // Below API 17 the WebView is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LogUtils.I("Current api level is JellyBean or below that not support this feature!");
            return;
        }

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new YouGuoJavaScriptInteface(), "youguoApi");
        }
    }

}
