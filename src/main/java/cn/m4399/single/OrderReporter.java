/*
 * Posts an order's outcome to the pay notify url with action report, tagged finished or unsure.
 * Both public methods share one private request builder. The call is queued and its reply is only
 * logged, so callers learn nothing of whether the report arrived.
 */
package cn.m4399.single;

import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.HttpResponse;

/**
 * Reports the outcome of an order to the pay server.
 */
public class OrderReporter {
    // Pay server calls that the order flow names no url for (report, pass-through).
    public static final String PAY_NOTIFY_URL = "https://pay.example/sdk_pay_notify.php";

    public static void reportFinished(OrderModel order) {
        report(order, "finished");
    }

    public static void reportUnsure(OrderModel order) {
        report(order, "unsure");
    }

    private static void report(OrderModel order, String result) {
        // Fields come from the order: pay id, channel id, and the assigned amount as text through
        // String.valueOf, e.g. a value of 10 goes as "10".
        HttpClient.post().url(PAY_NOTIFY_URL)
                .param("ac", "report")
                .param("porder", order.payId)
                .param("pay_type", order.channelId)
                .param("pay_money", String.valueOf(order.assign))
                .param("result", result)
                .enqueue(new ResultCallback<HttpResponse>() {
                    @Override
                    public void onFinished(AlResult<HttpResponse> ret) {
                        Logger.debug("order report: %s", ret.getMessage());
                    }
                });
    }
}
