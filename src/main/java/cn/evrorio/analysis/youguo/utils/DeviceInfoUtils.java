/*
 * Static helpers that turn device and network facts into plain values: a GIF check on URLs,
 * main-thread and installed-package checks, a per-model pseudo IMEI, and the connection type and
 * SIM operator mapped onto the int constants declared here. The network and operator lookups catch
 * every Throwable, log it through LogUtils and fall back to NETWORK_NONE or OPERATOR_UNKNOWN, so
 * callers never get an exception from them. No state is kept between calls.
 */
package cn.evrorio.analysis.youguo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

/**
 * 广告 SDK 用到的设备与网络信息
 */
public class DeviceInfoUtils {
    /**
     * Codes returned by getNetworkType; NETWORK_NONE also covers connected networks that are
     * neither wifi nor mobile, and lookup failures.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;

    /**
     * Codes returned by getOperatorType; OPERATOR_UNKNOWN also covers a null operator, any
     * unlisted code and lookup failures.
     */
    public static final int OPERATOR_UNKNOWN = 0;
    public static final int OPERATOR_MOBILE = 1;
    public static final int OPERATOR_UNICOM = 2;
    public static final int OPERATOR_TELECOM = 3;

    /**
     * 图片地址(不计 ? 与 # 之后的部分)以 .gif 结尾, 不分大小写
     */
    public static boolean isGifUrl(String url) {
        if (url == null) return false;
        // A split with limit 2 cuts at the first ? or #: "a.GIF?x=1#y" gives "a.GIF", which
        // lowercases to end with .gif. A URL without either character is kept whole.
        String path = url.split("[?#]", 2)[0];
        return path.toLowerCase().endsWith(".gif");
    }

    public static boolean isMainThread() {
        // Compares Looper identity; a thread that never prepared a Looper gets null from
        // myLooper() and so reads as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details, since only presence matters;
            // NameNotFoundException is the only signal of absence.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 取不到 IMEI 时的替代值: 由机型信息算出的 15 位数字, 同一机型每次相同
     */
    public static String getFallbackImei() {
        String seed = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // The hash is widened to long before Math.abs, so Integer.MIN_VALUE cannot stay negative.
        // The absolute value has at most 10 digits, so "35" plus it plus 13 zeros always has at
        // least 15 characters. For example, hash 12345 gives "3512345" and is padded and cut to
        // "351234500000000".
        return ("35" + Math.abs((long) seed.hashCode()) + "0000000000000").substring(0, 15);
    }

    /**
     * 当前网络: NETWORK_NONE(无网络或未知), NETWORK_WIFI, NETWORK_2G ... NETWORK_5G
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A null manager, no active network, and a network that is not yet connected all count
            // as no network.
            if (info == null || !info.isConnected()) return NETWORK_NONE;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return NETWORK_WIFI;
            // Any other transport, such as ethernet, is reported as NETWORK_NONE rather than as
            // mobile.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) return NETWORK_NONE;
            // Subtypes not listed here, including unknown values, fall through to NETWORK_3G.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_2G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NETWORK_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NETWORK_5G;
                default:
                    return NETWORK_3G;
            }
        } catch (Throwable e) {
            // Any failure, such as a SecurityException from a missing network-state permission, is
            // logged and answered with NETWORK_NONE.
            LogUtils.e(e);
        }
        return NETWORK_NONE;
    }

    /**
     * SIM 卡运营商(按 MCC+MNC): OPERATOR_MOBILE 移动, OPERATOR_UNICOM 联通, OPERATOR_TELECOM 电信, 其余 OPERATOR_UNKNOWN
     */
    public static int getOperatorType(Context context) {
        try {
            String operator = DeviceUtils.getTelephonyManager(context).getSimOperator();
            // The null check must come first, because switching on a null String throws
            // NullPointerException.
            if (operator == null) return OPERATOR_UNKNOWN;
            // A code that matches no case leaves the switch and ends as OPERATOR_UNKNOWN.
            switch (operator) {
                case "46000":
                case "46002":
                case "46004":
                case "46007":
                case "46008":
                    return OPERATOR_MOBILE;
                case "46001":
                case "46006":
                case "46009":
                    return OPERATOR_UNICOM;
                case "46003":
                case "46005":
                case "46011":
                    return OPERATOR_TELECOM;
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return OPERATOR_UNKNOWN;
    }
}
