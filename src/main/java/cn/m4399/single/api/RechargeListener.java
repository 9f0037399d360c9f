package cn.m4399.single.api;

/**
 * Recharge results and delivery notices.
 */
public interface RechargeListener {
    void onRechargeFinished(boolean success, String message);

    /**
     * @return true when the game has delivered the goods
     */
    boolean notifyDeliverGoods(boolean success, RechargeOrder order);
}
