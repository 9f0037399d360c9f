/*
 * Holds the real-name dialog config parsed from one JSON object: strings default to "" when
 * absent, and nested objects become LinkInfo, ButtonInfo, SwitchAccountButton or LawContent, or
 * null when missing. AntiGuestDialog reads the fields directly, and AntiPopupManager keys the
 * object by getId.
 */
package cn.m4399.single.anti.handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealNameInfo {
    String id;
    String title;
    String tips;
    String idcardPlaceholder;
    String namePlaceholder;
    String labelName;
    String labelIdcard;
    String nameExample;
    String idcardExample;
    LinkInfo link;
    LinkInfo authLink;
    ButtonInfo button;
    SwitchAccountButton switchAccountButton;
    LawContent lawContent;
    ButtonInfo closeButton;

    RealNameInfo(JSONObject data) {
        data.optInt("only_first");
        id = data.optString("id");
        data.optString("child_func");
        title = data.optString("title", "");
        data.optString("funcname");
        data.optString("content");
        tips = data.optString("tips", "");
        idcardPlaceholder = data.optString("input_idcard_placeholder", "");
        namePlaceholder = data.optString("input_name_placeholder", "");
        labelName = data.optString("label_name", "");
        labelIdcard = data.optString("label_idcard", "");
        nameExample = data.optString("name_example", "");
        idcardExample = data.optString("idcard_example", "");
        data.optInt("sort", 0);
        data.optInt("type", 0);

        final JSONObject link = data.optJSONObject("link");
        this.link = link == null ? null : new LinkInfo(link);
        // The auth link is read from the "aut_link" key.
        final JSONObject authLink = data.optJSONObject("aut_link");
        this.authLink = authLink == null ? null : new LinkInfo(authLink);

        final JSONObject closeBtn = data.optJSONObject("close_button");
        // Unlike PopupInfo, the close button is kept whatever its show flag says.
        this.closeButton = closeBtn == null ? null : new ButtonInfo(closeBtn);

        final JSONArray sBtnListArray = data.optJSONArray("buttons");
        // Only the first entry of "buttons" is used, as the commit button; an empty array passes
        // null from optJSONObject(0) to ButtonInfo.
        this.button = sBtnListArray == null ? null :
                new ButtonInfo(sBtnListArray.optJSONObject(0));

        final JSONObject switchAccount = data.optJSONObject(
                "switch_account_button");
        switchAccountButton = switchAccount == null ? null :
                new SwitchAccountButton(switchAccount);

        final JSONObject sLawContent = data.optJSONObject("law_content");
        lawContent = sLawContent != null ? new LawContent(sLawContent) : null;
    }

    public String getId() {
        return id;
    }

    public static class SwitchAccountButton extends ButtonInfo {
        /**
         * AntiGuestDialog makes the account row visible only when this is true.
         */
        public final boolean show;

        SwitchAccountButton(JSONObject data) {
            super(data);
            this.show = data.optBoolean("show");
        }
    }

    /**
     * Legal notice: body text, page title, URL and the link text marked inside the body, each
     * defaulting to "".
     */
    static class LawContent {
        String content;
        String title;
        String url;
        String linkText;

        LawContent(JSONObject data) {
            content = data.optString("content", "");
            title = data.optString("title", "");
            url = data.optString("url", "");
            linkText = data.optString("link_txt", "");
        }
    }
}
