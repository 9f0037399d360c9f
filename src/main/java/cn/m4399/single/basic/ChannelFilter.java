package cn.m4399.single.basic;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps only the channels that ChannelRouter can route.
 */
class ChannelFilter {
    private static final List<String> SUPPORTED = Arrays.asList("39", "54", "77", "126", "160", "222");

    static boolean isSupported(String channelId) {
        return SUPPORTED.contains(channelId);
    }
}
