/*
 * Serves as the JavaScript bridge of the ad web page: its annotated methods report device,
 * network, screen and OS version data and let the page signal close-button visibility, video start
 * and end, and a download. The page's signals become messages on a main-looper handler, which
 * calls the shared static JsNotifyInterface on the UI thread; download details are first stored in
 * AppConfig static fields for the receiver to read. getInstance hands out one shared object, and
 * isIntegratedSDK returns the flag BaseAdView sets when an ad is clicked.
 */
package cn.evrorio.analysis.youguo.view;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.utils.DataDeviceUtils;
import cn.evrorio.analysis.data.utils.MacUtils;
import cn.evrorio.analysis.youguo.AppConfig;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;

/**
* 描述： 供网页js调用的接口
*/
public class YouGuoJavaScriptInteface {
    private static YouGuoJavaScriptInteface youGuoJavaScriptInteface;
    /**
     * Read once per instance. split takes a regular expression, so the dot is escaped: a release
     * such as "8.1.0" gives {"8", "1", "0"}.
     */
    String version = Build.VERSION.RELEASE;
    String[]  versionArray = version.split("\\.");

    /**
     * Creates the instance lazily, checking again inside the class lock so two threads cannot both
     * create one.
     */
    public static YouGuoJavaScriptInteface getInstance(){
        if (youGuoJavaScriptInteface == null){
            synchronized (YouGuoJavaScriptInteface.class){
                if (youGuoJavaScriptInteface == null){
                    youGuoJavaScriptInteface = new YouGuoJavaScriptInteface();
                }
            }
        }
        return youGuoJavaScriptInteface;
    }

    /**
     * Static, so the receiver set through any instance is shared and the last one set wins; while
     * it is null, messages are dropped.
     */
    public static JsNotifyInterface notifyInterface;

    public void setNotifyInterface(JsNotifyInterface notifyInterface) {
        this.notifyInterface = notifyInterface;
    }

    @JavascriptInterface
    public boolean isIntegratedSDK(){
        return AppConfig.integratedSdk;
    }

    @JavascriptInterface
    public void isShowClose(boolean show){
        // The flag travels boxed in msg.obj; the handler reads it back and uses false when obj is
        // null.
        Message message = new Message();
        message.what = AppConfig.msgShowClose;
        message.obj = show;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void playVideo(){
        // The flag is written before the message is sent, so it already holds the new state when
        // the receiver runs on the main thread.
        AppConfig.videoEnded = false;
        handler.sendEmptyMessage(AppConfig.msgPlayVideo);
    }

    @JavascriptInterface
    public void endVideo(){
        AppConfig.videoEnded = true;
        handler.sendEmptyMessage(AppConfig.msgEndVideo);
    }

    /**
     * Replaces the __CLICKID__ placeholder with clickid in the download, downloaded and installed
     * tracking URLs, changing those arrays in place. Open and action URLs are stored unchanged,
     * and nothing is replaced when clickid is null.
     */
    @JavascriptInterface
    public void downLoad(String packageName,String downloadUrl,String[] download_track_urls,String[] downloaded_track_urls,String[] installed_track_urls,String[] open_track_urls,String[] action_track_urls,String clickid){//下载事件
        if (download_track_urls!=null&&download_track_urls.length>0){
            for (int i =0;i<download_track_urls.length ;i++) {
                if (download_track_urls[i].contains("__CLICKID__") && clickid!=null){
                    download_track_urls[i] = download_track_urls[i].replace("__CLICKID__",clickid);
                }
            }
        }
        if (downloaded_track_urls!=null&&downloaded_track_urls.length>0){
            for (int i = 0; i < downloaded_track_urls.length; i++) {
                if (downloaded_track_urls[i].contains("__CLICKID__") && clickid != null) {
                    downloaded_track_urls[i] = downloaded_track_urls[i].replace("__CLICKID__", clickid);
                }
            }
        }
        if (installed_track_urls!=null&&installed_track_urls.length>0){
            for (int i = 0; i < installed_track_urls.length; i++) {
                if (installed_track_urls[i].contains("__CLICKID__") && clickid != null) {
                    installed_track_urls[i] = installed_track_urls[i].replace("__CLICKID__", clickid);
                }
            }
        }
        // Everything is stored in AppConfig before the message is sent, so the receiver's downLoad
        // call can read it.
        AppConfig.packageName = packageName;
        AppConfig.downloadUrl = downloadUrl;
        AppConfig.downloadTrackUrls = download_track_urls;
        AppConfig.downloadedTrackUrls = downloaded_track_urls;
        AppConfig.installedTrackUrls = installed_track_urls;
        AppConfig.openTrackUrls = open_track_urls;
        AppConfig.actionTrackUrls = action_track_urls;
        AppConfig.clickId = clickid;
        handler.sendEmptyMessage(AppConfig.msgDownload);
    }

    @JavascriptInterface
    public String getImei(){
        String imei = DataDeviceUtils.getIMEI(AppConfig.context);
        if (imei != null){
            return imei;
        }
        // Used when DataDeviceUtils returns no IMEI.
        return DeviceInfoUtils.getFallbackImei();
    }

    @JavascriptInterface
    public String getModel(){
        return DeviceUtils.getModel();
    }

    @JavascriptInterface
    public String getBrand(){
        return DeviceUtils.getBrand();
    }

    @JavascriptInterface
    public String getManufacturer(){
        return DeviceUtils.getManufacturer();
    }

    @JavascriptInterface
    public String getAndroidId(){
        return DataDeviceUtils.getAndroidId(AppConfig.context);
    }

    @JavascriptInterface
    public String getMac(){
        return MacUtils.getMac(AppConfig.context);
    }

    @JavascriptInterface
    public String getIp(){

        return MacUtils.getLocalIpAddress();
    }

    @JavascriptInterface
    public int getgetCurrentNetType(){
        return DeviceInfoUtils.getNetworkType(AppConfig.context);
    }

    @JavascriptInterface
    public int getOsType(){
        return 1;
    }

    /**
     * Major part of the release string, or 7 when it cannot be parsed.
     */
    @JavascriptInterface
    public int mainOsCode(){
        int code ;
        try {
            code = Integer.parseInt(versionArray[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            code = 7;
        }
        return code;
    }
    /**
     * Minor part; a release with no second part, such as "10", fails on the index and gives 0, as
     * does a part that is not a number.
     */
    @JavascriptInterface
    public int secondOsCode(){
        int code ;
        try {
            code = Integer.parseInt(versionArray[1]);
        } catch (Throwable e) {
            e.printStackTrace();
            code = 0;
        }
        return code;
    }
    /**
     * Third part, 0 when it is missing, as in "8.1", or is not a number.
     */
    @JavascriptInterface
    public int smallOsCode(){
        int code ;
        try {
            code = Integer.parseInt(versionArray[2]);
        } catch (Throwable e) {
            e.printStackTrace();
            code = 0;
        }
        return code;
    }

    @JavascriptInterface
    public int getOperatorType(){
        return DeviceInfoUtils.getOperatorType(AppConfig.context);
    }

    @JavascriptInterface
    public int getScreenWidth(){
        return DeviceUtils.getScreenSize(AppConfig.context).x;
    }

    @JavascriptInterface
    public int getScreenHeight(){
        return DeviceUtils.getScreenSize(AppConfig.context).y;
    }

    /**
     * Bound to the main looper, so the JsNotifyInterface callbacks run on the UI thread even
     * though JavaScript calls arrive on another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AppConfig.msgPlayVideo){
                if (notifyInterface != null){
                    notifyInterface.playVideo();
                }
            }else if(msg.what ==AppConfig.msgEndVideo){
                if (notifyInterface!=null){
                    notifyInterface.endVideo();
                }
            }else if (msg.what == AppConfig.msgShowClose){
                if (notifyInterface != null){
                    boolean show = false;
                    if (msg.obj != null){
                        show = (boolean) msg.obj;
                    }
                    notifyInterface.isShowClose(show);
                }
            }else if (msg.what == AppConfig.msgDownload){
                if (notifyInterface!=null){
                    notifyInterface.downLoad();
                }
            }
        }
    };

}
