/*
 * Posts the game's pass-through string to the pay notify URL, together with the order mark and the
 * signed-in user's uid and token. It then maps the server's reply onto a Void result for the
 * caller.
 */
package cn.m4399.single.recharge;

import cn.m4399.single.OrderReporter;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.HttpResponse;

import org.json.JSONObject;

/**
 * Keeps the game's pass-through data on the pay server under the order mark.
 */
class PassthroughSaver {

    void save(String mark, String passthrough, final ResultCallback<Void> callback) {
        UserModel user = DeviceInfo.getInstance().getUser();
        HttpClient.post().url(OrderReporter.PAY_NOTIFY_URL)
                .param("ac", "passthrough")
                .param("mark", mark)
                .param("passthrough", passthrough)
                .param("uid", user.uid)
                .param("token", user.accessToken)
                .enqueue(new ResultCallback<HttpResponse>() {
                    @Override
                    public void onFinished(AlResult<HttpResponse> ret) {
                        // A transport or parse failure keeps its code, message and network-error
                        // flag through the copy constructor.
                        if (!ret.isSuccess()) {
                            callback.onFinished(new AlResult<Void>(ret));
                            return;
                        }
                        JSONObject json = ret.getData().json();
                        // Only a stat of "success" counts. Any other reply fails with code 3 and
                        // the server's msg, or with the generic network error text when msg is
                        // absent.
                        callback.onFinished("success".equals(json.optString("stat")) ?
                                AlResult.OK :
                                new AlResult<Void>(3, false, json.optString("msg",
                                        ResourceUtils.string("m4399_network_normal_error"))));
                    }
                });
    }
}
