package cn.evrorio.analysis.example;

import android.app.Application;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.youguo.AppConfig;

/**
 * The host app's start: the suite with BugOut's switches on, both servers pointed at the stand-in.
 */
public class ExampleApp extends Application {
    public static final String APP_KEY = "example-key";

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty("example.server", "http://127.0.0.1:8080");
        AppConfig.baseUrl = server;
        TestinDataConfig config = new TestinDataConfig(this)
                .setServerUrl(server)
                .setOpenShake(true)
                .setCollectCrash(true)
                .setCollectLogCat(true)
                .setCollectUserSteps(true)
                .setCollectANR(true)
                .setScreenshot(true);
        TestinDataApi.init(this, APP_KEY, config);
    }
}
