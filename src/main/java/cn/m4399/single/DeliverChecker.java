/*
 * For each order waiting in the recharge store, the channel's processor reports it to the server,
 * and on a zero result code the order goes to the callback. Only when the callback returns true is
 * the order removed, so a declined or failed delivery stays stored for the next check.
 */
package cn.m4399.single;

import cn.m4399.single.recharge.ChannelRouter;
import cn.m4399.single.recharge.PayProcessor;
import cn.m4399.single.recharge.RechargeManager;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

/**
 * Asks the server for the stored orders and hands each paid one to the callback; a delivered
 * order leaves the store.
 */
public class DeliverChecker {
    private final Callback callback;

    public DeliverChecker(Callback callback) {
        this.callback = callback;
    }

    public void check() {
        final Deliverer store = RechargeManager.instance.getDeliverer();
        for (final PendingDeliver pending : store.pending()) {
            PayProcessor handler = ChannelRouter.INSTANCE.newChannelHandler(pending.order.channelId);
            // Orders whose channel has no processor are skipped and stay stored until they expire.
            if (handler == null) {
                continue;
            }
            // Removal happens inside this callback, not in the loop itself.
            handler.notifyServer(pending.order, null, new ResultCallback<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.getCode() == 0 && callback.deliver(pending)) {
                        store.remove(pending.order.payId);
                    }
                }
            });
        }
    }

    public interface Callback {
        boolean deliver(PendingDeliver pending);
    }
}
