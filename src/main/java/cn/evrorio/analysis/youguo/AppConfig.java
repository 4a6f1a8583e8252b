/*
 * Process-wide settings and state for the ad SDK, held in mutable public static fields without
 * synchronisation, so readers see whatever value was last assigned.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;

import java.util.Set;

/**
 * 广告 SDK 的全局配置与状态
 */
public class AppConfig {
    /**
     * 广告服务地址, 广告请求、曝光上报与配置下载都以它开头. 测试或本机运行时指向替身服务.
     */
    public static String baseUrl = "https://ssp.example";

    /**
     * Static fields with no default: null or false until another class assigns them.
     */
    public static String appKey;
    public static Context context;
    public static boolean multiProcess;
    /**
     * 尚未上报的 SDK 渠道; 随下一次广告或配置请求发出后清空
     */
    public static Set<String> sdkChannels;
    public static boolean supportIncentiveVideo;
    /**
     * 最近一次点击是否由 SDK 自己打开浏览器处理(非自定义点击)
     */
    public static boolean integratedSdk;
    /**
     * 浏览器是否允许返回键关闭
     */
    public static boolean allowBackClose = true;

    // 网页 js 下载接口设置的下载信息
    public static String packageName;
    public static String downloadUrl;
    public static String[] downloadTrackUrls;
    public static String[] downloadedTrackUrls;
    public static String[] installedTrackUrls;
    public static String[] openTrackUrls;
    public static String[] actionTrackUrls;
    public static String clickId;
    public static boolean videoEnded;

    // 网页 js 通知浏览器的消息
    public static final int msgPlayVideo = 1;
    public static final int msgEndVideo = 2;
    public static final int msgShowClose = 3;
    public static final int msgDownload = 4;

    // 广告视图类型
    public static final int TYPE_BANNER = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_OPEN_SCREEN = 3;
    public static final int TYPE_TABLE_PLAQUE = 4;
}
