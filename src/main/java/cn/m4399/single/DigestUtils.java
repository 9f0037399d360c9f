/*
 * Hashes strings and files with MD5 into lower-case hex, and encodes text as URL-safe Base64.
 * computeFileMd5 streams a file through a DigestInputStream and passes the finished digest to
 * digestToHex. md5 hashes a string's UTF-8 bytes and formats them with its own loop. verifyFileMd5
 * compares a caller's hex string against computeFileMd5. Caught failures are printed and turn into
 * a null result rather than an exception.
 */
package cn.m4399.single;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DigestUtils {

    // The bytes use the platform default charset. URL_SAFE writes '-' and '_' in place of '+' and
    // '/', and NO_WRAP keeps the output on one line.
    public static String encodeBase64(CharSequence src) {
        return Base64.encodeToString(src.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Verify if a local file's MD5 is match what given.
     *
     * @param path Local file's location.
     * @param md5  Given MD5 value of the local file as a lower-case hex string.
     * @return true if verified, else false.
     */
    public static boolean verifyFileMd5(String path, String md5) {
        File localFile = new File(path);
        // A missing file fails here. A null from computeFileMd5 (an unreadable file, a directory
        // or a read failure) never equals the given string, so it also yields false.
        if (!localFile.exists()) {
            return false;
        }
        return md5.equals(computeFileMd5(localFile));
    }

    public static String computeFileMd5(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }

        String value = null;
        DigestInputStream dis = null;
        MessageDigest md5MessageInstance = null;
        MessageDigest finishedDigest = null;

        // A directory passes the checks above but not isFile, so it skips hashing and null is
        // returned.
        if (file.exists() && file.isFile()) {
            try {
                md5MessageInstance = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(new FileInputStream(file), md5MessageInstance);
                byte[] buffer = new byte[16384];
                // Reading through the stream feeds the digest.
                while (dis.read(buffer) != -1) ;
                finishedDigest = md5MessageInstance;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If any exception was caught, finishedDigest is still null and digestToHex returns
            // null.
            value = digestToHex(finishedDigest);
        }

        return value;
    }

    public static String md5(String origin) {
        String result = null;
        // Null or empty input returns null without hashing.
        if (origin != null && origin.length() != 0) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                instance.update(origin.getBytes(Charset.forName("UTF-8")));
                byte[] data = instance.digest();
                StringBuilder sb = new StringBuilder();
                for (byte aData : data) {
                    // Bytes are signed, so negatives are shifted into 0..255. For example, -1
                    // becomes 255 and prints as ff, while 10 is padded to 0a, so every byte gives
                    // two digits.
                    int value = aData;
                    if (value < 0) {
                        value += 256;
                    }
                    if (value < 16) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(value));
                }
                result = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String digestToHex(MessageDigest instance) {
        if (instance == null) {
            return null;
        }
        byte[] digest = instance.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF gives the unsigned value. A single digit such as 7 gets a leading
            // zero, so the 16-byte digest always yields 32 characters.
            if (Integer.toHexString(b & 0xFF).length() == 1) {
                builder.append("0").append(Integer.toHexString(b & 0xFF));
            } else {
                builder.append(Integer.toHexString(b & 0xFF));
            }
        }
        return builder.toString();
    }

}
