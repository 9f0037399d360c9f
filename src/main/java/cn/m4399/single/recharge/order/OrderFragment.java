package cn.m4399.single.recharge.order;

/**
 * Page of an order, shown by its status.
 */
public class OrderFragment extends DefaultOrderFragment {
}
