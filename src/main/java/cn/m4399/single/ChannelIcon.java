/*
 * Builds the list of payment channels that can handle a given order and returns it in ascending
 * rank order, each channel reduced to the fields the picker needs. The channels come from the pay
 * config of the shared DeviceInfo instance.
 */
package cn.m4399.single;

import android.support.annotation.NonNull;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.PayChannel;
import cn.m4399.single.recharge.order.OrderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <pre>
 *     支付方式
 * </pre>
 */
class ChannelIcon {
    /**
     * Read only by the sort in listForOrder and by toString.
     */
    private int rank;

    String id;
    final String url;
    String shortName;
    int state;

    private ChannelIcon(PayChannel payChannel) {
        this.rank = payChannel.rank;
        this.id = payChannel.id;
        this.url = payChannel.icoUrl;
        this.shortName = payChannel.shortName;
        // State is 1 when the channel is not in its inMtState, otherwise 0.
        this.state = !payChannel.inMtState ? 1 : 0;
    }

    @Override
    @NonNull
    public String toString() {
        return "ChannelIcon{"
                + "rank=" + rank
                + ", url='" + url + '\''
                + ", state=" + state
                + ", id='" + id + '\''
                + ", shortName='" + shortName + '\''
                + '}';
    }

    static List<ChannelIcon> listForOrder(OrderModel order) {
        List<ChannelIcon> icons = new ArrayList<>();

        // 判断支持哪些支付方式
        for (PayChannel entity : getSdkContext().getPayConfig().channelList()) {
            // Channels whose supportsOrder rejects the order's origin are left out, so the
            // returned list can be empty.
            if (entity.supportsOrder(order.origin)) {
                icons.add(new ChannelIcon(entity));
            }
        }

        // 按 rank 由小到大排序
        Collections.sort(icons, new Comparator<ChannelIcon>() {
            @Override
            public int compare(ChannelIcon lhs, ChannelIcon rhs) {
                // Sorts ascending, so ranks 3, 1, 2 come out as 1, 2, 3. Collections.sort is
                // stable, so channels with equal rank keep their config order.
                return lhs.rank - rhs.rank;
            }
        });

        return icons;
    }

    private static DeviceInfo getSdkContext() {
        return DeviceInfo.getInstance();
    }
}
