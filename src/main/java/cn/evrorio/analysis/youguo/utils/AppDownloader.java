/*
 * Queues an APK download with the system DownloadManager and makes sure a DownLoadReceiver is
 * registered on AppConfig.context for completion and notification-click broadcasts. download
 * registers the receiver before it enqueues, so a listener exists when the completion broadcast
 * arrives. The manager and the receiver are kept in static fields that all calls share.
 */
package cn.evrorio.analysis.youguo.utils;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.youguo.AppConfig;

import java.io.File;

/**
 * App下载工具类
 */

public class AppDownloader {
    //下载器
    private static DownloadManager downloadManager;

    private static DownLoadReceiver receiver;

    public static long download(String url) {
        try {
            registerReceiver(AppConfig.context);

            // The URL's last path segment is used in the notification description and, when write
            // permission is granted, as the saved file name.
            String fileName = Uri.parse(url).getLastPathSegment();
            //创建下载请求
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            //设置下载时和完成后的显示标题
            request.setTitle("下载");
            request.setDescription(fileName + "正在下载.....");

            //设置下载路径
            //有写外部存储权限时保存到外部存储的 youguo 目录

            if (DeviceUtils.checkPermissions(AppConfig.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                File saveFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/youguo");
                try {
                    if (!saveFile.exists()) {
                        saveFile.mkdir();
                    }
                    request.setDestinationInExternalPublicDir("youguo", fileName);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            request.setMimeType("application/vnd.android.package-archive");

            //设置下载状态
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            //Download_Service 获取下载服务
            downloadManager = (DownloadManager) AppConfig.context.getSystemService(Context.DOWNLOAD_SERVICE);
            //将下载请求放入队列, 返回系统为此下载分配的id
            return downloadManager.enqueue(request);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // -1 means some step threw; a successful enqueue returns the id the system assigned.
        return -1;
    }

    /**
     * 下载完成广播
     */
    public static void registerReceiver(Context context) {
        // The static field turns later calls into no-ops, so the receiver is registered at most
        // once and this class never unregisters it.
        if (receiver != null) return;
        receiver = new DownLoadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        context.registerReceiver(receiver, filter);
    }


}
