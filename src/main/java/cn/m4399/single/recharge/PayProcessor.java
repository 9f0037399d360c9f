/*
 * Runs one payment for a channel. pay validates the order, shows a progress dialog, asks the
 * server to create the order, stores it with its server pay id, and hands off to the subclass's
 * startChannelPay. The channel's result then goes through handleStatus, which records, reports,
 * stores or removes the order by its status and notifies RechargeManager before calling back the
 * UI. resumeOrder and notifyServer handle orders that already exist. The progressDialog field is
 * shared by pay's callbacks and dismissProgress.
 */
package cn.m4399.single.recharge;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.single.OrderDeliverer;
import cn.m4399.single.OrderReporter;
import cn.m4399.single.RecentChannel;
import cn.m4399.single.basic.AppConfig;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.recharge.order.OrderPayRequest;
import cn.m4399.single.recharge.order.OrderResultParser;
import cn.m4399.single.recharge.order.OrderResultParsers;
import cn.m4399.single.recharge.order.OrderStatusStyles;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.JsonValidator;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Toaster;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.HttpResponse;

import org.json.JSONObject;

/**
 * Base processor of a channel payment.
 */
public abstract class PayProcessor {
    /**
     * Created for each pay call and cleared by dismissProgress.
     */
    private ProgressDialog progressDialog;

    protected final AppConfig.PayConfig basicConfig() {
        return sdkCore().getPayConfig();
    }

    protected final DeviceInfo sdkCore() {
        return DeviceInfo.getInstance();
    }

    /**
     * Runs checkOrder and then checkChannel and returns the first failure; both return OK unless a
     * subclass overrides them.
     */
    private AlResult<Void> validateOrder(OrderModel order) {
        AlResult<Void> result = checkOrder(order);
        if (!result.isSuccess()) {
            return result;
        }

        result = checkChannel(order.channelId);
        if (!result.isSuccess()) {
            return result;
        }

        return AlResult.OK;
    }

    /**
     * Check if playing order is valid.
     */
    protected AlResult<Void> checkOrder(OrderModel order) {
        return AlResult.OK;
    }

    /**
     * Check if channel is valid and is available.
     */
    protected AlResult<Void> checkChannel(String channelId) {
        return AlResult.OK;
    }

    /**
     * Check if the order data from server has the 'order' and 'url' fields.
     */
    protected boolean checkOrderData(JSONObject data) {
        // Passes only when both "order" and "url" are present and non-empty in the server data.
        return new JsonValidator()
                .requireNonEmpty("order")
                .requireNonEmpty("url")
                .validate(data);
    }

    /**
     * Notify the failed result of creating order.
     */
    private void failOrder(OrderModel order,
                           String desc,
                           ResultCallback<OrderModel> callback) {
        // Dismissed first, so no progress dialog remains after the failure is reported.
        dismissProgress();

        // Passes code 3 and success false to the callback, and the desc to the callback and the game.
        callback.onFinished(new AlResult<>(3, false, desc, order));
        RechargeManager.instance.notifyResult(false, desc);
    }

    protected abstract void startChannelPay(FragmentActivity activity,
                                            OrderModel order,
                                            JSONObject data,
                                            ResultCallback<OrderModel> callback);

    /**
     * Start payment flow.
     *
     * @param activity Physical host activity
     * @param order    Order info that created by recharge flow
     * @param callback Callback that shows the payment process
     */
    final void pay(
            final FragmentActivity activity,
            final OrderModel order,
            final ResultCallback<OrderModel> callback) {
        // An invalid order only shows a toast; no request is sent and the callback is not called.
        AlResult<Void> result = validateOrder(order);
        if (!result.isSuccess()) {
            Toaster.show(result.getMessage());
            return;
        }

        progressDialog = new ProgressDialog(activity, ResourceUtils.text("m4399single_pay_on_recharging"));
        progressDialog.show();

        new OrderPayRequest()
                .submit(activity, order, new ResultCallback<HttpResponse>() {
                    @Override
                    public void onFinished(AlResult<HttpResponse> result) {
                        // Create order failed.
                        if (!result.isSuccess()) {
                            // Code 256 only dismisses the progress dialog, without calling the
                            // callback or notifying the game. Any other failure goes through
                            // failOrder with the server message.
                            if (result.getCode() == 256) {
                                dismissProgress();
                                return;
                            }
                            failOrder(order, result.getMessage(), callback);
                            return;
                        }

                        // Invalid order data.
                        JSONObject data = result.getData().json();
                        // Data without a non-empty order and url is treated as a failed order with
                        // the error-data text.
                        if (!checkOrderData(data)) {
                            failOrder(order,
                                    ResourceUtils.string("m4399single_pay_ret_error_data"),
                                    callback);
                            return;
                        }

                        // Parse order id of server for result report.
                        order.withPayId(data.optString("order"))
                                .withStatus(1);
                        // The order is saved to the deliverer with its pay id and status 1 before
                        // the channel payment starts, so a stored record exists while that payment
                        // runs.
                        orderStore().save(order);

                        // Switch to payment sdk
                        startChannelPay(activity,
                                order,
                                data,
                                new ResultCallback<OrderModel>() {
                                    @Override
                                    public void onFinished(AlResult<OrderModel> result) {
                                        // Status handling and the caller's callback run before the
                                        // progress dialog is dismissed.
                                        handleStatus(result.getData(), callback);

                                        dismissProgress();
                                    }
                                });
                    }
                });
    }

    private OrderDeliverer orderStore() {
        return RechargeManager.instance.getDeliverer();
    }

    /**
     * Status 0 or 1 records the recent channel, reports the order as finished or unsure, and
     * notifies success. Status 2 removes the stored order and notifies failure. Status 3 or 4
     * saves it as failed and notifies failure. Any other status only reaches the callback, which
     * always receives the order's status as its code.
     */
    private void handleStatus(
            OrderModel order,
            ResultCallback<OrderModel> callback) {
        switch (order.status) {
            case 0:
                RecentChannel.record(order.channelId);
                OrderReporter.reportFinished(order);
                RechargeManager.instance.notifyResult(true, order.desc);
                break;
            case 1:
                RecentChannel.record(order.channelId);
                OrderReporter.reportUnsure(order);
                RechargeManager.instance.notifyResult(true, order.desc);
                break;
            case 2:
                orderStore().remove(order.payId);
                RechargeManager.instance.notifyResult(false, order.desc);
                break;
            case 3:
            case 4:
                orderStore().saveFailed(order);
                RechargeManager.instance.notifyResult(false, order.desc);
                break;
            default:
                break;
        }

        callback.onFinished(new AlResult<>(order.status, false, order.desc, order));
    }

    /**
     * Resume an existing order by its status.
     */
    public void resumeOrder(Activity activity, OrderModel order) {
        // An empty description is filled from the status's default text, item 3 of
        // OrderStatusStyles.styleFor.
        if (TextUtils.isEmpty(order.desc)) {
            order.withDesc(ResourceUtils.format(OrderStatusStyles.styleFor(order.status)[3]));
        }

        // The activity must be a HostActivity, or this cast throws ClassCastException.
        HostActivity host = (HostActivity) activity;
        AbsPayFragment fragment = ChannelRouter.INSTANCE.createDefaultFragment(order);
        // Status 1 only shows the order page. Status 0 removes the stored order, notifies success
        // and delivery, then shows the page. Status 2 removes the order and notifies failure
        // without showing anything. Other statuses do nothing, although the fragment is created in
        // every case.
        switch (order.status) {
            case 1:
                host.showFragment(fragment, false);
                break;
            case 0:
                orderStore().remove(order.payId);
                RechargeManager.instance.notifyResult(true, order.desc);
                RechargeManager.instance.notifyDeliver(true, order);
                host.showFragment(fragment, false);
                break;
            case 2:
                orderStore().remove(order.payId);
                RechargeManager.instance.notifyResult(false, order.desc);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onOrderDone(final Activity activity, final OrderModel order) {

    }

    /**
     * Send the result of the order back to server and parse the reply by channel.
     */
    public void notifyServer(
            final OrderModel order,
            String uri,
            final ResultCallback<Void> callback) {
        // A non-empty uri is used as given; otherwise the default notify endpoint is queried with
        // ac=display and the order's pay id as porder.
        HttpClient client = HttpClient.create();
        if (!TextUtils.isEmpty(uri)) {
            client.url(uri);
        } else {
            client.url("https://pay.sdk.example/sdk_pay_notify.php")
                    .param("ac", "display")
                    .param("porder", order.payId);
        }

        client.execute(new ResultCallback<HttpResponse>() {
            public void onFinished(AlResult<HttpResponse> result) {
                final JSONObject data = result.getData().json();

                // The reply is parsed by the parser for the order's channel, and the parsed result
                // goes straight to the callback.
                OrderResultParser handler =
                        OrderResultParsers.parserFor(order.channelId);
                callback.onFinished(handler.parse(data));
            }
        });
    }

    protected final void dismissProgress() {
        // Clearing the field makes later calls do nothing until pay creates a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
