/*
 * URL-encodes text as UTF-8 and falls back to the unchanged text on failure.
 */
package cn.m4399.single;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlCodec {

    /**
     * Form encoding turns spaces into plus signs, so "a b&c" becomes "a+b%26c".
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
