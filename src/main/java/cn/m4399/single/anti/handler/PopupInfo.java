/*
 * Parses one pop config object into read-only text, link, button and close-button fields; missing
 * strings become "" and missing objects null.
 */
package cn.m4399.single.anti.handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupInfo {
    public final String content;
    public final String tips;
    public final String id;
    public final LinkInfo link;
    public final ButtonInfo[] buttons;
    public final ButtonInfo closeButton;

    PopupInfo(JSONObject data) {
        data.optInt("only_first");
        data.optInt("must");

        content = data.optString("content");
        tips = data.optString("tips");
        id = data.optString("id");

        final JSONObject link = data.optJSONObject("link");
        this.link = link == null ? null : new LinkInfo(link);

        final JSONArray sBtnListArray = data.optJSONArray("buttons");
        if (sBtnListArray != null) {
            final int size = sBtnListArray.length();
            // One ButtonInfo per array entry, in array order; no array gives null.
            buttons = new ButtonInfo[size];
            for (int k = 0; k < size; k++) {
                buttons[k] = new ButtonInfo(sBtnListArray.optJSONObject(k));
            }
        } else {
            buttons = null;
        }

        final JSONObject sCloseBtn = data.optJSONObject("close_button");
        // The close button is kept only when its object has show set to true; otherwise it is
        // null.
        closeButton = sCloseBtn != null && sCloseBtn.optBoolean("show") ? new ButtonInfo(sCloseBtn) : null;
    }
}
