/*
 * Encrypts and decrypts strings with AES, giving and taking Base64 text without line breaks. With
 * an IV it uses CBC with PKCS5 padding; without one it uses the provider's default "AES"
 * transformation. A value must therefore be decrypted with the same key and the same IV choice it
 * was encrypted with.
 */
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
        // Key bytes come from the platform default charset, and init throws unless there are 16,
        // 24 or 32 of them.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = null;
        if(ivParameter!=null){
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // CBC needs exactly 16 IV bytes, otherwise init throws.
            byte[] raw = ivParameter.getBytes();
            IvParameterSpec iv = new IvParameterSpec(raw);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        }else{
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        }
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String value, String key) throws Exception {
        return decrypt(value, key, null);
    }
    public static String decrypt(String value, String key, String ivParameter) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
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
        // Input must be the NO_WRAP Base64 that encrypt produces; a wrong key or IV usually fails
        // at doFinal with a padding error.
        byte[] encrypted = Base64.decode(value, Base64.NO_WRAP);
        byte[] original = cipher.doFinal(encrypted);
        return new String(original);
    }
}
