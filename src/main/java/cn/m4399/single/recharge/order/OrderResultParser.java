package cn.m4399.single.recharge.order;

import cn.m4399.single.support.AlResult;

import org.json.JSONObject;

/**
 * Parses the order status reply of the server into the order status (as the result code).
 */
public interface OrderResultParser {
    AlResult<Void> parse(JSONObject json);
}
