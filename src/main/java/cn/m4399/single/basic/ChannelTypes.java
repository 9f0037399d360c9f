package cn.m4399.single.basic;

public class ChannelTypes {

    /**
     * A range channel takes any amount between its minimum and maximum.
     */
    public static boolean isRangeChannel(String channelId) {
        PayChannel channel = DeviceInfo.getInstance().getPayConfig().findChannel(channelId);
        return channel != null && channel.rangedMoney();
    }
}
