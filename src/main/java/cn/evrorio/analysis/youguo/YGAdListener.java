/*
 * Callbacks for an ad's lifecycle: received, failed, exposed, clicked and closed.
 */
package cn.evrorio.analysis.youguo;

import cn.evrorio.analysis.youguo.bean.AdInfo;

public interface YGAdListener {
    void onAdReceived();
    void onAdFailed(String message);
    void onAdExposed();
    void onAdClicked(AdInfo adInfo);
    void onAdClicked();
    void onAdClosed();
}
