/*
 * Reads connection facts: the connected Wi-Fi SSID and the active network's type name. Each
 * returns null on missing permission, no connection or any exception.
 */
package cn.evrorio.analysis.data.common.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

    /**
     * 当前连接的 Wi-Fi 名, 无权限或未连接时为 null
     */
    public static String getWifiName(Context context) {
        try {
            if (!DeviceUtils.checkPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                return null;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            // The literal <unknown ssid> is treated the same as a missing name.
            if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
                return null;
            }
            // getSSID wraps a UTF-8 name in double quotes; removing every quote character also
            // strips any quote inside the name.
            return info.getSSID().replace("\"", "");
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }

    /**
     * 网络类型名, 如 WIFI / MOBILE; 无网络时为 null
     */
    public static String getNetworkName(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A network that exists but is not connected yields null.
            return info != null && info.isConnected() ? info.getTypeName() : null;
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }
}
