/*
 * Handles the captcha's outcome for a flagged order request. Code 0 sends the owner's request
 * again through a RetryCallback built on this dialog. Any other code reports a cancelled order to
 * the callback.
 */
package cn.m4399.single.recharge.order;

import android.app.Activity;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpResponse;

/**
 * Captcha asked by the server ("request_unusual") before the order request is sent again.
 */
class RetryDialog extends OrderCaptchaDialog {
    final OrderPayRequest owner;
    final Activity activity;
    final ResultCallback<HttpResponse> callback;

    RetryDialog(OrderPayRequest owner, Activity activity, ResultCallback<HttpResponse> callback) {
        super(activity);
        this.owner = owner;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    void onCaptchaResult(int result) {
        // A failure keeps the captcha's own result code as the order's result code.
        if (result == 0) {
            owner.request.enqueue(new OrderPayRequest.RetryCallback(this));
        } else {
            callback.onFinished(new AlResult<HttpResponse>(result, false,
                    ResourceUtils.string("m4399single_pay_desc_order_cancelled")));
        }
    }
}
