/*
 * Models the signed-in user. isSuccess accepts a response only when its code is 200 and its result
 * carries a non-empty uid and state. parse then fills the fields from that result object.
 */
package cn.m4399.single.basic;

import android.text.TextUtils;

import cn.m4399.single.support.JsonValidator;
import cn.m4399.single.support.network.ApiResult;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The signed-in user: parsed from the session refresh's result and kept by LocalStore.
 */
public class UserModel implements ApiResult, Serializable {
    public String uid;
    public String state;
    public String accessToken;
    public String accountName;
    public String serverId;
    public boolean idCheckedReal;

    public boolean isLogin() {
        // Both uid and state must be non-empty.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void clear() {
        uid = null;
        state = null;
        accessToken = null;
        accountName = null;
        idCheckedReal = false;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonValidator()
                .requireValue(200, "code")
                .requireNonEmpty("result", "uid")
                .requireNonEmpty("result", "state")
                .validate(json);
    }

    @Override
    public void parse(JSONObject result) {
        // optString gives an empty string for a missing key, so absent fields become "" rather
        // than null.
        uid = result.optString("uid");
        state = result.optString("state");
        accessToken = result.optString("access_token");
        accountName = result.optString("account_name");
        // Any value other than 1, including a missing key, reads as false.
        idCheckedReal = 1 == result.optInt("id_checked_real");
    }
}
