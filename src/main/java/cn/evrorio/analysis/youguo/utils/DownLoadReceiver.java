/*
 * Handles the download-complete broadcasts that AppDownloader registers for. It first reports
 * AppConfig.downloadedTrackUrls through TrackServer, then locates the finished file by its
 * download id and starts the system package installer. How the file is located depends on the
 * Android version. The installer is launched only when some activity can handle the install
 * intent. Any exception in onReceive is printed and swallowed.
 */
package cn.evrorio.analysis.youguo.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.evrorio.analysis.youguo.AppConfig;
import cn.evrorio.analysis.youguo.TrackServer;

import java.io.File;

/**
 * 下载完成后安装 APK 的广播接收器
 */
public class DownLoadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Notification-click broadcasts reach this receiver too, but they match no branch and
            // do nothing.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                TrackServer.getInstance().sendClickUrls(AppConfig.downloadedTrackUrls);
                // The id is -1 when the extra is missing; on API 23 that makes queryDownloadedApk
                // return null, so nothing is installed.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                installAPK(context, id);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void installAPK(Context context, long id) {

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Below API 23 and from API 24 on, the manager's URI for the download is used; on API 23
        // the local path is queried and wrapped in a file URI; a null result on any branch skips
        // installation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Uri uri = manager.getUriForDownloadedFile(id);
            if (uri != null) {
                installPackage(context, uri);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File apkFile = queryDownloadedApk(context, id);
            if (apkFile != null) {
                installPackage(context, Uri.fromFile(apkFile));
            }
        } else {
            Uri uri = manager.getUriForDownloadedFile(id);
            if (uri != null) {
                installPackage(context, uri);
            }
        }

    }

    /**
     * 安装应用
     */
    private void installPackage(Context context, Uri downloadFileUri) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // From API 24 on, the installer receives a read grant so it can open the content URI it is
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
        // Needed because the context passed to a receiver is not an Activity, and starting an
        // activity from such a context requires a new task.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (install.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(install);
        }
    }

    /**
     * Returns null for id -1, a download not in the successful state, a missing cursor or an empty
     * local URI; the cursor is closed whenever the query returned one.
     */
    public static File queryDownloadedApk(Context context, long downloadId) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uri)) {
                        targetApkFile = new File(Uri.parse(uri).getPath());
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }
}
