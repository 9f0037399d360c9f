package cn.m4399.single;

/**
 * Pay page of channels 160 and 222.
 */
public class SecondaryChannelFragment extends PrimaryChannelFragment {
}
