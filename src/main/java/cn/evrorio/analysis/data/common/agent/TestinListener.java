/*
 * Contract whose implementations get a config and a Handler at init, then that Handler's messages,
 * config updates as JSON and the display-state callbacks inherited from AppDisplayStateListener.
 */
package cn.evrorio.analysis.data.common.agent;

import android.os.Handler;
import android.os.Message;

import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.common.TestinActivityLifecycleCallbacks;

import org.json.JSONObject;

/**
 * 子 SDK 挂在 TestinAgent 上的回调
 */
public interface TestinListener extends TestinActivityLifecycleCallbacks.AppDisplayStateListener {

    void init(TestinDataConfig config, Handler handler);

    void handleMessage(Message msg);

    void onConfigChanged(JSONObject config);
}
