package cn.m4399.single.support.network;

import org.json.JSONObject;

/**
 * The JSON response type asked for with HttpClient.expect().
 */
public class JsonResponse extends JsonResult {

    JsonResponse(JSONObject json) {
        super(json);
    }
}
