/*
 * Turns the label-index answer into the activation dialog's settings. fromJson reads the nested
 * result object once, and callers then read the public fields directly or use the getters for the
 * private ones.
 */
package cn.m4399.activation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activation window's settings from label-index: whether a CD-key is asked for, and what "get code" does.
 */
public class ActivationInfo {
    public boolean enabled;
    /**
     * Chooses what the get-code button does; it is 0 when the answer has no action_type.
     */
    public int actionType;
    public String gbtHint;
    public String gbtImage;
    public String hint;
    public String errImage;
    private int forumId;
    private int postId;
    private String downloadUrl;
    private int activityId;
    private String activityUrl;

    /**
     * getJSONObject and getBoolean throw JSONException when result or enabled is missing or has
     * the wrong type. Every other key is read with opt, so a missing one gives 0 or an empty
     * string.
     */
    public static ActivationInfo fromJson(JSONObject json) throws JSONException {
        JSONObject result = json.getJSONObject("result");
        ActivationInfo info = new ActivationInfo();
        info.enabled = result.getBoolean("enabled");
        info.actionType = result.optInt("action_type");
        info.gbtHint = result.optString("gbt_hint");
        info.gbtImage = result.optString("gbt_image");
        info.hint = result.optString("hint");
        info.errImage = result.optString("err_image");
        info.forumId = result.optInt("forum_id");
        info.postId = result.optInt("post_id");
        info.downloadUrl = result.optString("download_url");
        info.activityId = result.optInt("activity_id");
        info.activityUrl = result.optString("activity_url");
        return info;
    }

    public int getActionType() {
        return actionType;
    }

    public int getForumId() {
        return forumId;
    }

    public int getPostId() {
        return postId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getActivityId() {
        return activityId;
    }

    public String getActivityUrl() {
        return activityUrl;
    }
}
