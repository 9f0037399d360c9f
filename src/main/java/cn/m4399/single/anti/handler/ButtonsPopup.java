package cn.m4399.single.anti.handler;

import org.json.JSONObject;

/**
 * A type 1 popup (keys as {@link PopupInfo}) shown with its buttons by {@link PopupDialog}.
 */
public class ButtonsPopup {
    public PopupInfo info;
    public ButtonInfo[] buttons;

    public ButtonsPopup() {
    }

    public ButtonsPopup(PopupInfo info) {
        this.info = info;
        this.buttons = info.buttons;
    }

    public void parse(JSONObject data) {
        info = new PopupInfo(data);
        buttons = info.buttons;
    }
}
