/*
 * Makes a ChannelConfig that reports logs under the given channel.
 */
package cn.m4399.single;

import android.content.Context;

final class ChannelConfigFactory {

    static ChannelConfig create(Context context, String channel) {
        return new ChannelConfig(channel);
    }
}
