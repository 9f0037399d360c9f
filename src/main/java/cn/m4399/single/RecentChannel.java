/*
 * Hands a channel id on to ChannelMemo to be saved.
 */
package cn.m4399.single;

public class RecentChannel {

    public static void record(String channelId) {
        ChannelMemo.save(channelId);
    }
}
