package cn.evrorio.analysis.youguo;

import cn.evrorio.analysis.youguo.bean.AdInfo;

/**
 * 用于接收广告请求的成功与失败的结果。
 */
public interface OnAdGetListener {

    /**
     * 接收到广告时回调
     * @param adInfo 包含广告信息的对象
     */
    void onReceived(AdInfo adInfo);

    /**
     * 获取广告失败异步返回结果
     * @param reason 错误原因
     */
    void onFailed(String reason);
}
