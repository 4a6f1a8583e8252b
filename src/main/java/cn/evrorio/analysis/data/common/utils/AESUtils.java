package cn.evrorio.analysis.data.common.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public static String encrypt(String value, String key) throws Exception {
        return encrypt(value, key, null);
    }

    public static String encrypt(String value, String key, String ivParameter) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = null;
        if(ivParameter!=null){
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            byte[] raw = ivParameter.getBytes();
            IvParameterSpec iv = new IvParameterSpec(raw);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        }else{
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        }
        byte[] encrypted = cipher.doFinal((value).getBytes("UTF-8"));
        String endString = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return endString;
    }

    public static String decrypt(String sSrc, String sKey) throws Exception {
        return decrypt(sSrc, sKey, null);
    }
    public static String decrypt(String sSrc, String sKey, String ivParameter) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(), "AES");
        Cipher cipher = null;
        if(ivParameter!=null){
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            byte[] raw = ivParameter.getBytes();
            IvParameterSpec iv = new IvParameterSpec(raw);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        }else{
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
        byte[] decryptDis = Base64.decode(sSrc, Base64.NO_WRAP);
        byte[] original = cipher.doFinal(decryptDis);
        String originalString = new String(original);
        return originalString;
    }
}
