/*
 * Runs a recharge from the game's call up to the launched pay screen and reports results to one
 * static RechargeListener. recharge refuses a second call while the recharging flag is set and
 * initializes DeviceInfo if needed. placeOrder then checks login and the order, builds an
 * OrderModel, requests the order through OrderRequester, saves the passthrough with
 * PassthroughSaver and starts HostActivity with PayEntryFragment. notifyResult is the only place
 * that clears the flag. setupDeliverer runs after a successful init, so pending orders are offered
 * to the listener.
 */
package cn.m4399.single.recharge;

import android.app.Activity;

import cn.m4399.single.ChannelMemo;
import cn.m4399.single.DeliverChecker;
import cn.m4399.single.Deliverer;
import cn.m4399.single.PayEntryFragment;
import cn.m4399.single.PendingDeliver;
import cn.m4399.single.account.LoginEntry;
import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.api.RechargeListener;
import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.basic.PayChannel;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.basic.AppConfig.PayConfig;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.DeviceInfo;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;

import java.util.UUID;

public class RechargeManager {
    public static final RechargeManager instance = new RechargeManager();

    /**
     * Set by recharge and cleared only in notifyResult when a listener is present. It is volatile,
     * so every thread sees the latest value.
     */
    private static volatile boolean recharging;
    private Deliverer deliverer;
    /**
     * Static, so the listener set through any instance is the one every notification uses.
     */
    private static RechargeListener listener;

    private cn.m4399.single.basic.DeviceInfo getCore() {
        return cn.m4399.single.basic.DeviceInfo.getInstance();
    }

    public void setupDeliverer() {
        PayConfig conf = getCore().getPayConfig();
        // The lifetime falls back to 24 when no PayConfig is loaded.
        int orderLifetime = conf != null ? conf.orderLifetime : 24;

        OperateConfig op = getCore().getOperateConfig();
        deliverer = new Deliverer(op.gameKey(), orderLifetime);

        // Check undelivered goods.
        new DeliverChecker(new DeliverChecker.Callback() {
            @Override
            public boolean deliver(PendingDeliver pending) {
                // A pending order counts as delivered only when a listener exists and returns true
                // for it. With no listener, the callback returns false.
                return listener != null
                        && listener.notifyDeliverGoods(true, pending.getOrder());
            }
        }).check();
    }

    synchronized boolean isRecharging() {
        return recharging;
    }

    public Deliverer getDeliverer() {
        return deliverer;
    }

    public void setListener(RechargeListener l) {
        RechargeManager.listener = l;
    }

    public void recharge(final Activity activity, final RechargeOrder order) {
        // A call made while another recharge is running reports the duplicate-recharge message
        // instead of starting.
        if (recharging) {
            notifyResult(false,
                    ResourceUtils.getString("m4399single_pay_error_recharge_duplicated"));
            return;
        }

        recharging = true;

        final cn.m4399.single.basic.DeviceInfo core = getCore();

        if (core.isInited()) {
            placeOrder(activity, order);
        } else if (core.canInit()) {
            // Init runs asynchronously. On success the deliverer is set up before the order is
            // placed; on failure the no-network message is reported.
            core.init(activity, new ResultCallback<Void>() {
                @Override
                public void onFinished(AlResult<Void> ret) {
                    if (ret.isSuccess()) {
                        setupDeliverer();
                        placeOrder(activity, order);
                    } else {
                        notifyResult(false, ResourceUtils.getString("m4399single_pay_ret_no_network"));
                    }
                }
            });
        } else {
            // When the core is neither inited nor able to init, the call fails at once.
            notifyResult(false, ResourceUtils.getString("m4399single_pay_error_not_inited"));
        }
    }

    private void placeOrder(final Activity activity, RechargeOrder order) {
        AlResult<Void> result = checkLogin();
        if (!result.isSuccess()) {
            notifyResult(false, result.getMessage());
            // After a login failure, the login screen opens only when the game config sets
            // singleLogin. The failure is reported in either case.
            if (getCore().getGameConfig().singleLogin) {
                LoginEntry.login(activity);
            }
            return;
        }

        result = checkOrder(order);
        if (!result.isSuccess()) {
            notifyResult(false, result.getMessage());
            return;
        }

        // Built only after both checks pass, so createMark can read the logged-in uid.
        final OrderModel orderModel = buildOrder(order);

        new OrderRequester().requestOrder(activity, orderModel,
                new ResultCallback<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> ret) {
                        switch (ret.getCode()) {
                            case 200:
                                // The passthrough is stored under the order mark before the pay
                                // screen opens. If saving fails, the failure is reported and no
                                // screen starts. The memo channel extra gets the preselected
                                // channel id, which is null when buildOrder chose none.
                                PassthroughSaver saver = new PassthroughSaver();
                                saver.save(orderModel.mark, orderModel.origin.passthrough(),
                                        new ResultCallback<Void>() {
                                            @Override
                                            public void onFinished(AlResult<Void> ret) {
                                                if (ret.isSuccess())
                                                    HostActivity.with(activity)
                                                            .putSerializable("AbsPayFragment.KEY_ORDER", orderModel)
                                                            .putString("ChannelGridFragment.KEY_MEMO_CHANNEL", orderModel.channelId)
                                                            .theme(ResourceUtils.getStyleId("m4399Single.Pay.Activity.Theme"))
                                                            .fragment(PayEntryFragment.class)
                                                            .start();
                                                else
                                                    notifyResult(false, ret.getMessage());
                                            }
                                        });
                                break;
                            case 58:
                                // Code 58 ends the flow as a success without opening the pay
                                // screen.
                                notifyResult(true, ret.getMessage());
                                break;
                            case 606:
                            case 607:
                            case 608:
                                // These codes clear the stored user and open login, then fall
                                // through so the failure message is still reported.
                                getCore().getUser().clear();
                                LoginEntry.login(activity);
                                // fall through
                            default:
                                notifyResult(false, ret.getMessage());
                                break;
                        }
                    }
                });
    }

    private AlResult<Void> checkLogin() {
        UserModel user = getCore().getUser();

        // A failure carries code 3 and the not-logged-in string id.
        return user != null && user.isLogin() ?
                AlResult.OK : new AlResult<>(3, false, ResourceUtils.getStringId("m4399single_pay_error_not_login"));
    }

    private AlResult<Void> checkOrder(RechargeOrder order) {
        // Money is checked first, and the commodity check runs only if money passes. The first
        // failure found is returned.
        AlResult<Void> ret = checkMoney(order.money());
        if (ret.isSuccess()) {
            ret = checkCommodity(order.commodity());
            if (ret.isSuccess()) {
                ret = AlResult.OK;
            }
        }
        return ret;
    }

    private AlResult<Void> checkMoney(int money) {
        // Accepts 1 to 50000 inclusive. For example, 0 or 50001 gives code 4.
        return money < 1 || money > 50000 ?
                new AlResult<Void>(4, false, ResourceUtils.getStringId("m4399single_pay_error_money_error"))
                : AlResult.OK;
    }

    private AlResult<Void> checkCommodity(String comm) {
        AlResult<Void> ret = AlResult.OK;

        // A null name passes. A name longer than 20 characters fails: 21 characters gives 42 > 40.
        // The logged figure is twice the length.
        if (comm != null) {
            int len = comm.length();
            Logger.debug("length of commodity name: %d", len * 2);
            if (len * 2 > 2 * 20) {
                ret = new AlResult<Void>(4, false, ResourceUtils.getStringId("m4399single_pay_error_commodity_error"));
            }
        }
        return ret;
    }

    private OrderModel buildOrder(RechargeOrder order) {
        OrderModel baseOrder = new OrderModel(order, createMark());
        String defChannelId = ChannelMemo.lastChannelId();
        PayChannel selected = getCore().getPayConfig().findChannel(defChannelId);

        // The last used channel is preselected only if the config still lists it, its inMtState is
        // false and it supports the order. withChannel then moves assign to that channel's amount.
        return selected != null && !selected.inMtState && selected.supportsOrder(order) ?
                baseOrder.withChannel(defChannelId) :
                baseOrder;
    }

    /**
     * The UUID's high 64 bits are the Android id hash, sign-extended. The low 64 bits hold the
     * device id hash in the top half and the subscriber id hash in the bottom half. The mask stops
     * a negative subscriber hash from filling the top half with ones: a device hash of 1 and a
     * subscriber hash of -1 give 0x00000001FFFFFFFF rather than -1.
     */
    private String createMark() {
        // Hash: android id, device id and subscriber id
        UUID uuid = new UUID(
                DeviceInfo.getAndroidId().hashCode(),
                (long) DeviceInfo.getDeviceId().hashCode() << 32 |
                        (DeviceInfo.getSubscriberId().hashCode() & 0xFFFFFFFFL));
        String uid = getCore().getUser().uid;

        // The uid and the UUID string are passed to native code, which returns the mark string.
        return PayNativeSupport.nativeGetMark(new String[]{uid, uuid.toString()});
    }

    /**
     * Clears recharging only when a listener receives the result; otherwise it only logs.
     */
    synchronized void notifyResult(boolean successful, String message) {
        if (listener != null) {
            listener.onRechargeFinished(successful, message);
            recharging = false;
        } else {
            Logger.fatal("WARNING: SingleRechargeListener not null");
        }
    }

    /**
     * Passes the original RechargeOrder, not the model, to the listener, and leaves recharging
     * unchanged.
     */
    synchronized void notifyDeliver(boolean successful, OrderModel order) {
        if (listener != null) {
            listener.notifyDeliverGoods(successful, order.origin);
        } else {
            Logger.fatal("WARNING: SingleRechargeListener not null");
        }
    }
}
