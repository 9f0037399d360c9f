package cn.m4399.single;

import cn.m4399.single.recharge.order.OrderModel;

/**
 * Store of created orders whose goods are not delivered yet.
 */
public interface OrderDeliverer {
    void save(OrderModel order);

    void saveFailed(OrderModel order);

    void remove(String payId);
}
