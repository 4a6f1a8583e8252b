/*
 * A facade for one ad seat that forwards each call to its own YGAdServer; destory releases it by
 * dropping the listener and cancelling a pending load.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;

public class YGAdNative {

    private YGAdServer server;

    public YGAdNative(Context context, String adSeatId) {
        server = new YGAdServer(context, adSeatId);
    }

    public void adExposed() {
        server.adExposed();
    }
    public void adClick() {
        server.adClick();
    }

    public void setOnAdGetListener(OnAdGetListener listener) {
        server.setOnAdGetListener(listener);
    }

    /**
     * 获取广告素材
     */
    public void getAdInfo() {
        server.getAdInfo();
    }

    public void loadAd() {
        server.loadAd();
    }

    public void destory() {
        server.release();
    }
}
