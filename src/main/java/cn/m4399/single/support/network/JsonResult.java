package cn.m4399.single.support.network;

import org.json.JSONObject;

/**
 * A response read as a JSON object; empty when the request failed or the body was not JSON.
 */
public class JsonResult {

    final JSONObject json;

    JsonResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json != null ? json : new JSONObject();
    }
}
