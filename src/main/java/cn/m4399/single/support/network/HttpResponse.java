package cn.m4399.single.support.network;

import org.json.JSONObject;

/**
 * The default response type of HttpClient: the JSON body, empty or null when there is none.
 */
public class HttpResponse extends JsonResult {

    HttpResponse(JSONObject json) {
        super(json);
    }

    /**
     * Never null: empty when the request failed or the body was not JSON.
     */
    public JSONObject json() {
        return getJson();
    }

    /**
     * Null when the request failed or the body was not JSON.
     */
    public JSONObject toJson() {
        return json;
    }
}
