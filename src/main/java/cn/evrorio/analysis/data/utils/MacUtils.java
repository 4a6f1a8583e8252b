/*
 * Reads network addresses from java.net.NetworkInterface: the wlan0 hardware address as lowercase
 * colon-separated hex, and the first non-loopback IPv4 address. Both scan the interface list, log
 * any exception and return null when nothing fits.
 */
package cn.evrorio.analysis.data.utils;

import android.content.Context;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Class: MacUtils
 */
public class MacUtils {

    /**
     * A formatted MAC equal to this value is treated as unavailable and returns null.
     */
    private static final String MAC_DEFAULT = "02:00:00:00:00:00";

    /**
     * 功能：获得 wlan0 网卡的 MAC 地址, 取不到时返回 null
     */
    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The interface name is matched ignoring case; every other interface is skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                // Only the first wlan0 interface is examined; if it has no hardware address the
                // method stops and returns null.
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give
                    // 0a:ff.
                    sb.append(String.format("%02x", b & 0xff));
                }
                String mac = sb.toString();
                return MAC_DEFAULT.equals(mac) ? null : mac;
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }

    /**
     * 功能：获得本机第一个非回环 IPv4 地址
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // A 4-byte raw address is IPv4; 16-byte IPv6 addresses are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }
}
