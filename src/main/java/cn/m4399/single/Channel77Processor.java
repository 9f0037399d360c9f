/*
 * Opens the order's payment url in whatever app can view it, then reports through the callback at
 * once, without waiting for the payment. The order is passed back carrying the same status and
 * text as the result.
 */
package cn.m4399.single;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.single.recharge.PayProcessor;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;

import org.json.JSONObject;

/**
 * Pays on the channel's payment page (the "url" of the created order); the result is then
 * learnt by inquiring the order.
 */
public class Channel77Processor extends PayProcessor {

    @Override
    protected void startChannelPay(FragmentActivity activity,
                                   OrderModel order,
                                   JSONObject data,
                                   ResultCallback<OrderModel> callback) {
        // Starts as in progress with the processing text; only a failed launch below changes it.
        int status = 1;
        String desc = ResourceUtils.string("m4399single_pay_desc_order_processing");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app can open the url; the result and the order then carry
            // status 3 and the web-pay failure text.
            status = 3;
            desc = ResourceUtils.string("m4399single_pay_ret_failed_web_pay");
        }
        callback.onFinished(new AlResult<>(status, false, desc, order.withStatus(status).withDesc(desc)));
    }
}
