/*
 * A popup's link text and URL, each "" when absent; data must not be null.
 */
package cn.m4399.single.anti.handler;

import org.json.JSONObject;

public class LinkInfo {
    public final String text;
    public final String url;

    public LinkInfo(JSONObject data) {
        text = data.optString("text");
        url = data.optString("url");
    }
}
