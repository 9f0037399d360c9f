/*
 * Parses one timed message. A null message gives null strings and time 0. A message without
 * "final" gives finalText "" and time -1, and a "final" object without a time also gives -1.
 */
package cn.m4399.single.anti.handler;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class TimedPopup {
    public final String content;
    public final String id;
    public final LinkInfo link;
    public final String finalText;
    /**
     * Taken from "final.time", -1 when absent, 0 only for a null message.
     */
    public final long time;

    TimedPopup(@Nullable JSONObject message) {
        if (message != null) {
            content = message.optString("content");
            id = message.optString("id");

            final JSONObject sLink = message.optJSONObject("link");
            this.link = sLink != null ? new LinkInfo(sLink) : null;

            final JSONObject sFinal = message.optJSONObject("final");
            this.finalText = sFinal == null ? "" : sFinal.optString("text");
            this.time = sFinal == null ? -1 : sFinal.optLong("time", -1);
        } else {
            this.finalText = null;
            this.id = null;
            this.content = null;
            this.link = null;
            this.time = 0;
        }
    }
}
