package cn.m4399.single.basic;

import cn.m4399.single.recharge.ChannelRouter;

/**
 * Keeps only the channels that ChannelRouter can route.
 */
class ChannelFilter {

    static boolean isSupported(String channelId) {
        return ChannelRouter.canRoute(channelId);
    }
}
