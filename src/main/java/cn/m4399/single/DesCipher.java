/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and carries the ciphertext as uppercase
 * hex. encrypt turns the text bytes into ciphertext and then into hex. decrypt parses the hex back
 * to bytes before deciphering. doCipher builds the same key and IV on every call, so the two
 * methods undo each other.
 */
package cn.m4399.single;

import android.support.annotation.NonNull;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <pre>
 *     DES 加解密
 * </pre>
 */
public class DesCipher {

    public static String decrypt(@NonNull String data) {
        // An odd-length string throws IllegalArgumentException, and a non-hex pair makes
        // Integer.parseInt throw NumberFormatException; neither is caught here. A failed
        // decryption returns null.
        byte[] decrypted = doCipher(Cipher.DECRYPT_MODE, hexToBytes(data.getBytes()));
        return decrypted == null ? null : new String(decrypted);
    }

    public static String encrypt(@NonNull String data) {
        // If encryption fails, doCipher returns null and bytesToHex turns that into an empty
        // string rather than null.
        byte[] encrypted = doCipher(Cipher.ENCRYPT_MODE, data.getBytes());
        return bytesToHex(encrypted);
    }


    private static byte[] doCipher(int mode, @NonNull byte[] input) {
        byte[] output = input;

        try {
            DESKeySpec desKS = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            SecretKey key = factory.generateSecret(desKS);
            final String ALGORITHM = "DES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
            cipher.init(mode, key, iv);
            // With PKCS5 padding the ciphertext is the input rounded up to the next multiple of 8
            // bytes, so 5 bytes become 8 bytes (16 hex characters) and 8 bytes become 16.
            output = cipher.doFinal(output);
        } catch (Exception ex) {
            ex.printStackTrace();
            output = null;
        }

        return output;
    }

    private static byte[] hexToBytes(byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException();
        }

        byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            // Each two-character pair becomes one byte, so "4F" parses to 79; values above 127
            // wrap in the cast, so "FF" gives -1.
            bytes[i / 2] = (byte) Integer.parseInt(pair, 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // Masking with 0xFF removes sign extension, so byte -1 gives "ff" and byte 10 gives
            // "a", which is then padded to "0a".
            String tmp = Integer.toHexString(0xFF & bytes[i]);
            if (tmp.length() == 1) {
                builder.append('0');
            }
            builder.append(tmp);
        }
        return builder.toString().toUpperCase(Locale.US);
    }
}
