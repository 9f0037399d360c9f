/*
 * Returns the ChannelConfig for a channel name from ChannelConfigFactory, or null when no Context
 * is given.
 */
package cn.m4399.single;

import android.content.Context;

public final class ConfigProvider {

    public static ChannelConfig getConfig(Context context, String channel) {
        return context == null ? null : ChannelConfigFactory.create(context, channel);
    }
}
