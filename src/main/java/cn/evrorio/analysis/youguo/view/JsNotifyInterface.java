package cn.evrorio.analysis.youguo.view;

/**
 * 网页 js 调用后, 在主线程通知浏览器页面
 */
public interface JsNotifyInterface {
    /**
     * 视频开始全屏播放
     */
    void playVideo();

    /**
     * 视频播放结束
     */
    void endVideo();

    /**
     * 显示或隐藏关闭按钮
     */
    void isShowClose(boolean isShow);

    /**
     * 下载 AppConfig 中的安装包
     */
    void downLoad();
}
