/*
 * Sends the pay-order request for an OrderModel. requestOrder shows a progress dialog, posts the
 * parameters from buildParams to PAY_URL and, once the reply arrives, dismisses the dialog and
 * hands the caller an AlResult<Void> built from the JSON result. buildParams reads the logged-in
 * user, device and game config from DeviceInfo, so a logged-in user must exist before this is
 * called. buildSign hashes a subset of the same values.
 */
package cn.m4399.single.recharge;

import android.app.Activity;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.basic.AppConfig.GameConfig;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class OrderRequester {

    private static final String PAY_URL = "https://m.payapi.example/openapiv2/pay-index.html";

    void requestOrder(
            final Activity activity,
            final OrderModel order,
            final ResultCallback<Void> callback) {
        final ProgressDialog dialog = new ProgressDialog(activity,
                ResourceUtils.getStringId("m4399single_pay_requesting_recharge"));
        dialog.show();

        HttpClient.newRequest()
                .url(PAY_URL)
                .params(buildParams(order))
                .execute(new ResultCallback<JsonResult>() {
                    @Override
                    public void onFinished(AlResult<JsonResult> retBody) {
                        // The dialog closes before the caller sees the result, on success and
                        // failure alike.
                        dialog.dismiss();
                        callback.onFinished(new AlResult<Void>(retBody));
                    }
                });
    }

    private Map<String, String> buildParams(OrderModel order) {
        DeviceInfo core = DeviceInfo.getInstance();
        UserModel loginUser = core.getUser();
        GameConfig op = core.getGameConfig();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", core.getDevice());
        params.put("state", loginUser.state);
        params.put("mark", order.mark);
        // The same "77" is also hashed into sdk_sign. Changing one without the other makes the
        // signature disagree with the sent pay_type.
        params.put("pay_type", "77");
        params.put("token", loginUser.accessToken);
        params.put("subject", order.displayCommodity);
        // The amount sent is assign, which can exceed the origin money when a channel raised it.
        // The signature uses the same assign.
        params.put("pay_money", String.valueOf(order.assign));
        // "1" when the origin order accepts an adjusted amount, otherwise "0".
        params.put("jelock", order.origin.supportExcess() ? "1" : "0");
        params.put("sdk_sign", buildSign(loginUser, order, op.gameUnion));
        // 要求返回信息
        params.put("rtnType", "info");
        params.put("server", loginUser.serverId);
        params.put("body", op.gameName);

        return params;
    }

    /**
     * Concatenates the union, "77", assign, mark, uid, the URL-encoded account name and the token.
     * It Base64-encodes that string, takes its MD5 and keeps characters 8 to 23 of the digest
     * string, which is 16 characters. If UTF-8 encoding throws, the raw account name is signed
     * instead.
     */
    private String buildSign(UserModel user, OrderModel order, String gameUnion) {
        String name = user.accountName;
        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.fatal("URLEncode error: %s", e.getMessage());
        }

        StringBuilder sb = new StringBuilder();
        sb.append(gameUnion)
                .append("77")
                .append(order.assign)
                .append(order.mark)
                .append(user.uid)
                .append(name)
                .append(user.accessToken);

        String secret = DigestUtils.encodeBase64(sb);
        return DigestUtils.md5(secret).substring(8, 24);
    }
}
