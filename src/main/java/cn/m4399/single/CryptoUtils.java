/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, carrying the
 * ciphertext as Base64 without line breaks. Both directions need the key from getKey, so text
 * encrypted here decrypts only with that key.
 */
package cn.m4399.single;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 *     AES 加解密，密文为 Base64 文本
 * </pre>
 */
final class CryptoUtils {

    static SecretKey getKey() throws Exception {
        // An MD5 digest is 16 bytes, so this is an AES-128 key, the same on every run since it
        // comes from a class name.
        byte[] raw = MessageDigest.getInstance("MD5").digest(SystemConfig.class.getName().getBytes("UTF-8"));
        return new SecretKeySpec(raw, "AES");
    }

    static String encrypt(SecretKey key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    static String decrypt(SecretKey key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }
}
