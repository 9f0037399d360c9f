/*
 * Holds a response's body bytes and header map, and reads them back as a bitmap, a cookie, a
 * header or text. The getters read the fields that parse sets, so parse must come first.
 */
package cn.m4399.single.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * The raw HTTP response: body bytes and headers.
 */
public class ApiResponse {

    private byte[] body;
    private Map<String, String> headers;

    public void parse(byte[] body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public Bitmap getBitmap() {
        // Null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    public String getCookie() {
        return header("Set-Cookie");
    }

    String header(String name) {
        // The scan ignores case and returns the first matching header, or null when none matches.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The body as text, in the charset of the Content-Type header (UTF-8 if none).
     */
    String text() {
        String charset = "UTF-8";
        String type = header("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // Keeps the value after "charset=" as written, so "text/html; Charset=GBK"
                    // gives GBK, and a later charset part wins.
                    charset = part.substring(8);
                }
            }
        }
        try {
            // An unknown or malformed charset name makes Charset.forName throw, so the body falls
            // back to UTF-8.
            return new String(body, Charset.forName(charset));
        } catch (Exception e) {
            return new String(body, Charset.forName("UTF-8"));
        }
    }
}
