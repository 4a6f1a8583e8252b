/*
 * Sends one HTTP request to a tracking URL when run, and logs success only for response code 200.
 * Any other code is logged as a failure, and exceptions are printed, never thrown. Because run
 * does blocking network I/O, it cannot run on Android's main thread.
 */
package cn.evrorio.analysis.youguo.utils;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class ClickReporter implements Runnable {
    private String url;

    public ClickReporter(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            int code = httpUrlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                LogUtils.e("打点成功");
            } else {
                LogUtils.e("打点失败");
            }
            httpUrlConnection.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
