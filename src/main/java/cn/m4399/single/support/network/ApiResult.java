package cn.m4399.single.support.network;

import org.json.JSONObject;

/**
 * A response model: it judges the whole response JSON, then reads its "result" object.
 */
public interface ApiResult {
    boolean isSuccess(int code, JSONObject json);

    void parse(JSONObject result);
}
