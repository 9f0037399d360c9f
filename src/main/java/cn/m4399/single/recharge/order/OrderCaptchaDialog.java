/*
 * A non-cancelable dialog that fetches a captcha image, lets the user type it, checks it with the
 * pay gateway and reports the outcome to the subclass through onCaptchaResult. Content setup loads
 * the first image and wires the refresh view. loadCaptcha keeps the cookie from each image
 * response and submitCaptcha sends it back in a Cookie header, so every check carries the cookie
 * of the most recent image. Result 0 follows an accepted check and 2 follows the cancel action.
 */
package cn.m4399.single.recharge.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ActionDialog;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.ApiResponse;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResult;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptchaDialog extends ActionDialog {

    // Cookie returned with the captcha image, sent back when checking it.
    private String cookie;

    OrderCaptchaDialog(@NonNull Activity ctx) {
        super(ctx, new AbsDialog.DialogParams().cancelable(false)
                .layout(ResourceUtils.getLayoutId("m4399single_pay_dialog_captcha")));
    }

    /**
     * Hides any previous error before refetching. The request sends "captcha" plus the current
     * time in milliseconds.
     */
    private void loadCaptcha() {
        ((TextView) findViewById(ResourceUtils.getId("m4399single_pay_tv_captcha_order_error")))
                .setVisibility(View.INVISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpClient.newRequest()
                .url("https://pay.gateway.example/sdk_pay_notify.php")
                .params(params)
                .parseAs(ApiResponse.class)
                .execute(new ResultCallback<ApiResponse>() {
                    @Override
                    public void onFinished(AlResult<ApiResponse> ret) {
                        if (ret.isSuccess()) {
                            ((ImageView) findViewById(ResourceUtils.getId("m4399single_pay_iv_captcha_order")))
                                    .setImageBitmap(ret.getData().getBitmap());
                            // Replaced on each successful load, so submitCaptcha sends the newest
                            // cookie. On failure the previous cookie is kept.
                            cookie = ret.getData().getCookie();
                        } else
                            showErrorRes(ResourceUtils.getStringId(
                                    "m4399single_pay_error_captcha_refresh_failed"));
                    }
                });
    }

    private void submitCaptcha() {
        CharSequence captcha = ((TextView) findViewById(ResourceUtils.getId("m4399single_pay_edt_captcha_order")))
                .getText();

        // Input shorter than 4 characters is rejected locally without a request; for example,
        // "abc" shows the validation error.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showErrorRes(ResourceUtils.getStringId("m4399single_pay_error_validate_failed"));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));
        UserModel user = DeviceInfo.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // Sends the typed text with the user's uid and token, so a logged-in user must exist in
        // DeviceInfo.
        HttpClient.newRequest()
                .url("https://pay.gateway.example/sdk_pay_notify.php")
                .params(params)
                .header("Cookie", cookie)
                .execute(new ResultCallback<JsonResult>() {
                    @Override
                    public void onFinished(AlResult<JsonResult> retBody) {
                        JSONObject json = retBody.getData().getJson();
                        // Only a "stat" of "success" passes, and a missing stat counts as "error".
                        // When "msg" is absent, the message falls back to the no-network string.
                        if ("success".equals(json.optString("stat", "error"))) {
                            // The subclass is told the result before the dialog closes.
                            onCaptchaResult(0);
                            dismiss();
                        } else
                            showError(json.optString("msg",
                                    ResourceUtils.getString("m4399single_pay_error_captcha_no_network")));
                    }
                });
    }

    private void showErrorRes(int res) {
        showError(ResourceUtils.format(res));
    }

    /**
     * Shows the message and clears the input field, so each retry starts from an empty field.
     */
    private void showError(String msg) {
        TextView tvError = (TextView) findViewById(ResourceUtils.getId("m4399single_pay_tv_captcha_order_error"));
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(msg);
        ((TextView) findViewById(ResourceUtils.getId("m4399single_pay_edt_captcha_order"))).setText("");
    }

    @Override
    protected void setupActions() {
        setCancelable(false);

        // Each stub is inflated before its label and action are set, and applyActions runs last.
        inflateStub(ResourceUtils.getId("m4399single_id_stub_positive_container"));
        setLabel(ResourceUtils.getId("m4399single_id_tv_positive"), ResourceUtils.getStringId("m4399single_action_confirm"));
        // Wires the view labelled cancel: it closes the dialog and reports 2.
        setAction(ResourceUtils.getId("m4399single_id_tv_negative"), BUTTON_POSITIVE, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onCaptchaResult(2);
            }
        });

        inflateStub(ResourceUtils.getId("m4399single_id_stub_negative_container"));
        setLabel(ResourceUtils.getId("m4399single_id_tv_negative"), ResourceUtils.getStringId("m4399single_action_cancel"));
        // Wires the view labelled confirm: it submits the captcha and leaves the dialog open until
        // the server replies.
        setAction(ResourceUtils.getId("m4399single_id_tv_positive"), BUTTON_NEGATIVE, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitCaptcha();
            }
        });

        inflateStub(ResourceUtils.getId("m4399single_id_stub_vertical_divider"));

        applyActions();
    }

    @Override
    protected void setupContent() {
        // The first image loads as soon as content is set up. The refresh view reloads it and
        // hides the error.
        loadCaptcha();

        setOnClick(ResourceUtils.getId("m4399single_pay_iv_captcha_order_refresh"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
    }

    /**
     * Called with 0 after a passed check and with 2 after cancel.
     */
    abstract void onCaptchaResult(int result);
}
