package cn.m4399.single;

import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.recharge.order.OrderModel;

/**
 * A stored order waiting for its goods.
 */
public class PendingDeliver {
    final OrderModel order;

    PendingDeliver(OrderModel order) {
        this.order = order;
    }

    public RechargeOrder getOrder() {
        return order.origin;
    }
}
