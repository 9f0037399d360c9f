/*
 * Creates a pay order by posting signed order, user and game parameters to the server, then turns
 * the server's stat answer into a result for the caller's callback. submit builds the parameters
 * with buildParams, keeps the request in a field and enqueues it. Transport failures go straight
 * to the callback; successful responses go to handleResult. handleResult passes success through,
 * opens a retry dialog, shows an age-check dialog, or reports a failure with the server's message.
 * RetryCallback sends a retried response back into the owner's handleResult, so retries take the
 * same branches.
 */
package cn.m4399.single.recharge.order;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.UrlCodec;
import cn.m4399.single.basic.AppConfig;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.recharge.aga.PayAgaDialog;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request to create an order.
 */
public class OrderPayRequest {

    /**
     * Holds the request built by the latest submit; it is package-visible.
     */
    HttpClient request;

    public void submit(final Activity activity, OrderModel order,
            final ResultCallback<HttpResponse> callback) {
        request = HttpClient.post().url("https://pay.example/sdk_pay_notify.php")
                            .params(buildParams(order));
        request.enqueue(new ResultCallback<HttpResponse>() {
            @Override
            public void onFinished(AlResult<HttpResponse> result) {
                // A failed request reaches the caller unchanged, with no server answer to inspect.
                if (!result.isSuccess()) {
                    callback.onFinished(result);
                    return;
                }

                // The request succeeded, check the server's answer.
                handleResult(activity, result, callback);
            }
        });
    }

    private void handleResult(
        Activity activity, AlResult<HttpResponse> result,
        ResultCallback<HttpResponse> callback) {

        JSONObject json = result.getData().json();

        // The action result.
        String stat = json.optString("stat", "error");
        // The error msg which is returned by the server.
        String errorMsg = json.optString("msg", "") + json.optString("error_msg", "");
        // Both message fields are joined, e.g. msg "x" with no error_msg gives "x"; when both are
        // missing, a generic network error text is used.
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = ResourceUtils.string("m4399_network_normal_error");
        }

        // A missing stat reads as "error" and goes to the default branch.
        switch (stat) {
            case "success":
                callback.onFinished(result);
                break;
            // The callback is not called here; it goes to the retry dialog, which decides when it
            // is called.
            case "request_unusual":
                // Let the user retry the request.
                showRetryDialog(activity, callback);
                break;
            case "idcard_none":
            case "idcard_less_8":
            case "idcard_less_16":
            case "idcard_less_18":
                // All four id-card answers show the age-check dialog built from the reply and
                // report code 256 as a failure that still carries the response.
                new PayAgaDialog(activity, json).show();
                callback.onFinished(
                    new AlResult<>(256,
                        false, ResourceUtils.string("m4399single_pay_desc_trigger_aga"), result.getData()));
                break;
            // A repeated mark is reported like any unknown stat: code 3, not successful, with the
            // server's message.
            case "mark_repeat":
            default:
                callback.onFinished(new AlResult<>(3, false, errorMsg,
                    result.getData()));
                break;
        }
    }

    private void showRetryDialog(Activity activity, ResultCallback<HttpResponse> callback) {
        RetryDialog dialog = new RetryDialog(this, activity, callback);
        dialog.show();
    }

    private Map<String, String> buildParams(OrderModel order) {
        // Starts from a copy of the order's extra map, so the fixed keys put below overwrite extra
        // entries with the same name.
        Map<String, String> params = new HashMap<>(order.extra());
        params.put("ac", "api");
        params.put("mark", order.mark);
        params.put("pay_money", String.valueOf(order.assign));
        params.put("jelock", "1");

        params.put("subject", encodeSubject(order.displayCommodity));

        // Add channel code.
        params.put("pay_type", order.channelId);

        // Add sdk user info.
        UserModel user = DeviceInfo.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.accountName);
        params.put("token", user.accessToken);
        params.put("server", user.serverId);

        // Deliver game info.
        AppConfig.GameConfig game = DeviceInfo.getInstance().getGameConfig();
        params.put("game_union", game.gameUnion);
        params.put("game_name", game.gameName);

        // Sign the payload.
        String sdkSignPayload = game.gameUnion
            + order.channelId
            + order.assign
            + order.mark
            + user.uid
            + UrlCodec.encode(user.accountName)
            + user.accessToken;
        // Slice 8 to 24
        String sign = DigestUtils.md5(DigestUtils.md5(sdkSignPayload)).substring(8, 24);
        // The sign is md5 applied twice to union, channel, amount, mark, uid, URL-encoded account
        // name and token, in that order, and keeps characters 8 to 23, i.e. 16 characters.
        params.put("sdk_sign", sign);

        // Channel 77 also takes the game name as body.
        if ("77".equals(order.channelId)) {
            // Only channel 77 gets a body parameter, holding the game name.
            params.put("body", game.gameName);
        }

        return params;
    }

    // Encode the display commodity text, with " + " replaced by "-".
    String encodeSubject(String subject) {
        // e.g. "Gold + Gift" becomes "Gold-Gift" before URL encoding; a null subject throws here.
        return UrlCodec.encode(subject.replace(" + ", "-"));
    }

    /**
     * Callback to handle retrying to request.
     */
    static class RetryCallback implements ResultCallback<HttpResponse> {
        final RetryDialog dialog;

        RetryCallback(RetryDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onFinished(AlResult<HttpResponse> result) {
            // Uses the dialog's owner, activity and callback, so a retried answer can again open a
            // retry dialog on request_unusual.
            dialog.owner.handleResult(dialog.activity, result, dialog.callback);
        }
    }

}
