/*
 * Turns an order-status JSON reply into an AlResult whose code is 0 for success, 1 for still
 * processing or 3 for failure; InquiryOrderFragment polls again on 1. parserFor picks one of three
 * parsers by channel id. They differ in which of stat, upstat and order_stat they read and in
 * whether a bad reply counts as a failure or as still processing. StrictResultParser never returns
 * code 3.
 */
package cn.m4399.single.recharge.order;

import android.text.TextUtils;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;

import org.json.JSONObject;

public class OrderResultParsers {

    // Chooses the parser for the response of the given channel.
    public static OrderResultParser parserFor(String channelId) {
        OrderResultParser ret;
        // A null channel id throws NullPointerException from the string switch.
        switch (channelId) {
            case "126":
            case "222":
                ret = new ErrorMsgResultParser();
                break;
            case "160":
                ret = new StrictResultParser();
                break;
            default:
                // Any channel not listed above, including unknown ids, uses this parser.
                ret = new UpstatResultParser();
                break;
        }

        return ret;
    }

    private static class ErrorMsgResultParser implements OrderResultParser {
        // Reports the server's error message when `stat` is not success.
        @Override
        public AlResult<Void> parse(JSONObject json) {
            if (json != null) {
                // A missing stat reads as "error", so the reply counts as a failure rather than as
                // processing.
                String status = json.optString("stat", "error");
                if (!"success".equals(status)) {
                    String errorMsg = json.optString("msg", "") + json.optString("error_msg", "");
                    // The literal text "null" is treated like an empty message, e.g. msg "x" with
                    // no error_msg gives "x".
                    if (TextUtils.isEmpty(errorMsg) || errorMsg.equals("null")) {
                        errorMsg = ResourceUtils.string("m4399single_pay_ret_error_data");
                    }
                    return new AlResult<>(3, false, errorMsg);
                }
                // Order status.
                String orderStatus = json.optString("order_stat", "0");
                // A successful stat whose order_stat is missing or not "1" falls through to still
                // processing.
                if ("1".equals(orderStatus)) {
                    return new AlResult<>(0, true, ResourceUtils.stringId("m4399single_pay_subject_order_success"));
                }
            }

            // Otherwise the order is still processing.
            return new AlResult<>(1, true, ResourceUtils.stringId("m4399single_pay_subject_order_processing"));
        }
    }

    private static class UpstatResultParser implements OrderResultParser {

        @Override
        public AlResult<Void> parse(JSONObject json) {
            AlResult<Void> result;

            // A null reply, a stat other than success, or an upstat other than 1 means keep
            // polling.
            if (json == null ||
                    !"success".equals(json.optString("stat", "error")) ||
                    1 != json.optInt("upstat", 0)) {
                result = new AlResult<>(1, true, ResourceUtils.stringId("m4399single_pay_subject_order_processing"));
            } else if ("1".equals(json.optString("order_stat", "0"))) {
                result = new AlResult<>(0, true, ResourceUtils.stringId("m4399single_pay_subject_order_success"));
            } else {
                // Only a reply with stat success and upstat 1 but an order_stat other than "1"
                // reaches this branch, e.g. order_stat "0" with msg "x" gives code 3 with "x".
                String errorMsg = json.optString("msg",
                    ResourceUtils.string("m4399single_pay_ret_error_data"));
                result = new AlResult<>(3, false, errorMsg);
            }

            return result;
        }
    }

    // Success only when `stat`, `upstat` and `order_stat` all say so.
    private static class StrictResultParser implements OrderResultParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            if (json != null) {
                String status = json.optString("stat", "error");
                int upstat = json.optInt("upstat", 0);
                String orderStat = json.optString("order_stat", "0");

                // All three fields must agree, e.g. upstat 0 with order_stat "1" still counts as
                // processing, and so does a null reply.
                if ("success".equals(status) && 1 == upstat && "1".equals(orderStat)) {
                    return new AlResult<>(0, true, ResourceUtils.stringId("m4399single_pay_subject_order_success"));
                }
            }

            // Else any extreme case.
            return new AlResult<>(1, true, ResourceUtils.stringId("m4399single_pay_subject_order_processing"));
        }
    }
}
