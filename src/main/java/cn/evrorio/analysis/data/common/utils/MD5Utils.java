/*
 * MD5 hex digest of text or bytes; text is encoded as UTF-8, and any failure is logged and yields
 * null.
 */
package cn.evrorio.analysis.data.common.utils;

import java.security.MessageDigest;

public class MD5Utils {

    public static String md5(String value) {
        try {
            return md5(value.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * 32 位小写十六进制
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte to 0-255, so -1 prints as ff instead of a
                // sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }
}
