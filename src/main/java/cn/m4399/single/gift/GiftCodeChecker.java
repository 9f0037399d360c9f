/*
 * Sends a gift code to the server for validation and reports the result through a
 * GiftCodeCallback. check shows progress and posts device, time, code and a signature. When the
 * response arrives, it hides progress and calls onGiftSuccess for result code 200 or onGiftChecked
 * for any other code. sign hashes the endpoint's last path segment, the timestamp, a key and the
 * sorted parameters with MD5, and keeps ten characters of the result.
 */
package cn.m4399.single.gift;

import android.text.TextUtils;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResponse;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

class GiftCodeChecker {
    static void check(final GiftCodeCallback callback, final String code) {
        callback.showProgress();
        String target = "https://api.gameportal.example/openapiv2/giftCode-check.html";
        // Seconds since the epoch; the same string is sent as the time parameter and used inside
        // the signature.
        String time = String.valueOf(new Date().getTime() / 1000);
        HttpClient.newRequest()
                .url(target)
                .param("device", DeviceInfo.getInstance().getDevice())
                .param("time", time)
                .param("code", code)
                .param("sign", sign(time, target, code))
                .expect(JsonResponse.class)
                .execute(new ResultCallback<JsonResponse>() {
                    @Override
                    public void onFinished(AlResult<JsonResponse> result) {
                        callback.hideProgress();
                        Logger.logAtLevel("check gift code id %s", result.getCode());
                        // Any code other than 200, including a failed request, is treated as a
                        // rejection; an empty message is replaced by the no-network text.
                        if (result.getCode() == 200) {
                            JSONObject data = result.getData().getJson();
                            // Missing or empty success_tip and gift_mark fields are passed on as
                            // empty strings.
                            callback.onGiftSuccess(
                                    ResourceUtils.getString("m4399single_gift_success"),
                                    (data != null && !TextUtils.isEmpty(data.optString("success_tip"))) ? data.optString("success_tip") : "",
                                    code,
                                    (data != null && !TextUtils.isEmpty(data.optString("gift_mark"))) ? data.optString("gift_mark") : "");
                        } else {
                            callback.onGiftChecked(
                                    ResourceUtils.getString("m4399single_gift_fail"),
                                    (TextUtils.isEmpty(result.getMessage())) ? ResourceUtils.getString("m4399single_pay_ret_no_network") : result.getMessage(),
                                    code);
                        }
                    }
                });
    }

    /**
     * For the endpoint ".../giftCode-check.html" the hashed string is
     * "/giftcode-check.html&<time>&<key>&code=<code>&device=<device>". Characters 10 through 19 of
     * its digest are returned.
     */
    private static String sign(String time, String url, String code) {
        String secretKey = "YOUR_SIGN_SECRET";
        // A HashMap has no defined iteration order, so the parameters are re-sorted before they
        // are joined.
        Map<String, String> treeMap = new HashMap<>();
        treeMap.put("device", DeviceInfo.getInstance().getDevice());
        treeMap.put("code", code);
        //sort params
        treeMap = sortParams(treeMap);
        String params = "";
        for (String tree : treeMap.keySet()) {
            params = params + tree + "=" + treeMap.get(tree) + "&";
        }
        // Drops the trailing '&'; the map always holds two entries, so params is never empty here.
        params = params.substring(0, params.length() - 1);
        String signature = DigestUtils.md5(url.substring(url.lastIndexOf("/")).toLowerCase() + "&" + time + "&" + secretKey + "&" + params);
        // Requires the digest to be at least 20 characters long.
        return signature.substring(10, 20);
    }

    private static Map<String, String> sortParams(Map<String, String> oriMap) {
        // Case-sensitive natural String order, so "code" comes before "device" in the signed
        // string.
        Map<String, String> sortedMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                return key1.compareTo(key2);
            }
        });
        sortedMap.putAll(oriMap);
        return sortedMap;
    }
}
