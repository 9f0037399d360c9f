/*
 * Holds a pair of strings, an envelope label and a body, and offers the body parsed as JSON plus a
 * two-line text form for logging.
 */
package cn.m4399.single;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Envelope {

    String envelop;

    public String body;

    public Envelope(String envelop, String body) {
        this.envelop = envelop;
        this.body = body;
    }

    /**
     * Returns null both when the body is null or empty and when it is not valid JSON, so callers
     * cannot tell these cases apart.
     */
    public final JSONObject toJson() {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(this.body)) {
            try {
                jsonObject = new JSONObject(this.body);
            } catch (Exception e) {
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("envelop:");
        builder.append(this.envelop);
        builder.append("\n");
        builder.append("body:");
        builder.append(this.body);
        return builder.toString();
    }
}
