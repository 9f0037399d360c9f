/*
 * Serializable order state passed between pay fragments. The game's RechargeOrder and the mark
 * stay fixed, while channelId, assign and the display text change as a channel is chosen.
 * withAssign, withChannel and reset rebuild displayCommodity after changing assign. Channel limits
 * come from the PayChannel found by channelId in DeviceInfo's PayConfig, and extra data is
 * transient and recreated on demand.
 */
package cn.m4399.single.recharge.order;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.basic.ChannelTypes;
import cn.m4399.single.basic.PayChannel;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.AppConfig.CurrencyInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OrderModel implements Serializable {

    // Origin order
    public final RechargeOrder origin;
    public final String mark;

    // Order properties.
    public String channelId;
    /**
     * The amount actually charged. It starts as the origin money and may be raised by a channel's
     * adjustMoneyUp.
     */
    public int assign;
    /**
     * The currency name and rate are copied from PayConfig once, in the constructor.
     */
    private final String cyName;
    private final int cyRate;
    public String desc;
    public String createAt;
    public String payId;
    public String displayCommodity;
    public int status;
    public String tips;

    /**
     * Transient, so it is null after deserialization; both extra methods create the map lazily.
     */
    private transient Map<String, String> mExtraData;

    public OrderModel(RechargeOrder origin, String mark) {
        this.origin = origin;
        this.mark = mark;

        this.assign = origin.money();
        CurrencyInfo info = DeviceInfo.getInstance().getPayConfig().currency;
        cyName = info.name;
        cyRate = info.rate;
        this.displayCommodity = buildDisplayCommodity();
    }

    /**
     * With commodity "Gem", money 10, assign 12, rate 10 and name "coins", the result is "Gem +
     * 20coins". If assign equals money it is just "Gem". With an empty commodity and assign 12, it
     * is "120coins".
     */
    private String buildDisplayCommodity() {
        return !TextUtils.isEmpty(origin.commodity()) ?
                assign > origin.money() ?
                        String.format(Locale.CHINA, "%s + %d" + cyName,
                                origin.commodity(), (assign - origin.money()) * cyRate)
                        : origin.commodity()
                : String.format(Locale.CHINA, "%d" + cyName, assign * cyRate);
    }

    /**
     * Range channels always use inMoneyRange. Other channels use it only when the origin supports
     * excess, and otherwise use allowsMoney. A channel missing from the config makes this throw.
     */
    private static boolean support(String ch, OrderModel order) {
        PayChannel c = DeviceInfo.getInstance().getPayConfig().findChannel(ch);

        return ChannelTypes.isRangeChannel(ch) ?
                c.inMoneyRange(order.assign) :
                order.origin.supportExcess() ?
                        c.inMoneyRange(order.assign) :
                        c.allowsMoney(order.assign);
    }

    public PayChannel channel() {
        return DeviceInfo.getInstance().getPayConfig().findChannel(channelId);
    }

    /**
     * Stores String.valueOf(content), so a null content is stored as "null".
     */
    public OrderModel extra(String key, CharSequence content) {
        if (mExtraData == null)
            mExtraData = new HashMap<>();
        mExtraData.put(key, String.valueOf(content));
        return this;
    }

    /**
     * Without excess support or without a channel, the maximum is the origin money itself.
     */
    public final int getMaxAllow() {
        int maxMoney = origin.money();
        PayChannel channel = channel();
        if (origin.supportExcess() && channel != null)
            maxMoney = channel.adjustMoney(maxMoney, origin.supportExcess());

        return maxMoney;
    }

    public final int getMinAllow() {
        int minMoney = origin.money();
        PayChannel channel = channel();

        return origin.supportExcess() && channel != null ?
                channel.adjustMoneyUp(minMoney, origin.supportExcess()) :
                minMoney;
    }

    public void reset() {
        PayChannel channel = channel();
        // With no channel, assign returns to the origin money.
        assign = channel != null ?
                channel.adjustMoneyUp(
                        origin.money(),
                        origin.supportExcess()) :
                origin.money();
        displayCommodity = buildDisplayCommodity();
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderModel{" +
                "origin=" + origin +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", mark='" + mark + '\'' +
                ", displayCommodity='" + displayCommodity + '\'' +
                ", cyName='" + cyName + '\'' +
                ", cyRate=" + cyRate +
                ", payId='" + payId + '\'' +
                ", status=" + status +
                '}';
    }

    public OrderModel withAssign(int assign) {
        this.assign = assign;
        this.displayCommodity = buildDisplayCommodity();
        return this;
    }

    public OrderModel withChannel(String ch) {
        this.channelId = ch;
        // ch must name a channel present in PayConfig, because channel() is dereferenced directly
        // here.
        this.assign = channel().adjustMoneyUp(origin.money(), origin.supportExcess());
        this.displayCommodity = buildDisplayCommodity();
        return this;
    }

    public OrderModel withDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public OrderModel withPayId(String payId) {
        this.payId = payId;
        // Setting a pay id also stamps createAt with the current time in milliseconds.
        this.createAt = String.valueOf(System.currentTimeMillis());
        return this;
    }

    public OrderModel withStatus(int code) {
        this.status = code;
        return this;
    }

    public OrderModel withTips(String tips) {
        this.tips = tips;
        return this;
    }

    public Map<String, String> extra() {
        if (mExtraData == null)
            mExtraData = new HashMap<>();
        return mExtraData;
    }
}
