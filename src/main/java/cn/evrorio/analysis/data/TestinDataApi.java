package cn.evrorio.analysis.data;

import android.content.Context;
import android.text.TextUtils;

import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.pref.TestinPrefLoader;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 宿主应用的入口. init 启动数据 SDK, 再按类名加载子 SDK 使其注册, 然后逐个初始化.
 */
public class TestinDataApi {

    public interface SDKInitListener {
        void init(String name, Context context, String appKey, TestinDataConfig config);
    }

    private static final String[][] SUB_SDKS = {
            {"bugout", "cn.evrorio.analysis.bug.BugOutApi"},
            {"youguo", "cn.evrorio.analysis.youguo.YouguoApi"}
    };
    private static final List<SDKInitListener> sdkInitListeners = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appKey, TestinDataConfig config) {
        try {
            if (config == null) {
                config = new TestinDataConfig(context);
            }
            for (String[] sdk : SUB_SDKS) {
                try {
                    Class.forName(sdk[1]);
                } catch (ClassNotFoundException e) {
                    LogUtils.d(sdk[0] + " not integrated");
                }
            }
            TestinAgent.init(context, appKey, config);
            for (SDKInitListener listener : sdkInitListeners) {
                for (String[] sdk : SUB_SDKS) {
                    listener.init(sdk[0], context.getApplicationContext(), appKey, config);
                }
            }
            LogUtils.I("TestinData init successed!!!");
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }

    public static void addSDKInitListener(SDKInitListener listener) {
        if (listener != null) {
            sdkInitListeners.add(listener);
        }
    }

    public static void addSDKChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            synchronized (TestinDataState.sdkChannels) {
                TestinDataState.sdkChannels.add(channel);
            }
        }
    }

    public static void track(String event, JSONObject properties) {
        TestinAgent.track(event, 0, properties);
    }

    /**
     * crash 为 true 时进程即将结束, 立即上报已入队的事件
     */
    public static void willCrash(boolean crash) {
        if (crash) {
            TestinAgent.uploadNow();
        }
    }

    /**
     * 每次安装一个 id, 保存在 preferences 中
     */
    public static synchronized String getClientId(Context context) {
        TestinPrefLoader prefs = new TestinPrefLoader(context, "testin.data");
        String clientId = prefs.get().getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.editor().putString("client_id", clientId).commit();
        }
        return clientId;
    }
}
