package cn.m4399.single.anti.handler;

import org.json.JSONObject;

/**
 * A popup's button: its label, its action ("new_popups" opens the popup whose id is target) and target.
 * A null object gives empty fields.
 */
public class ButtonInfo {
    public final String text;
    public final String action;
    public final String target;

    public ButtonInfo(JSONObject data) {
        text = data == null ? "" : data.optString("text");
        action = data == null ? "" : data.optString("action");
        target = data == null ? "" : data.optString("target");
    }
}
