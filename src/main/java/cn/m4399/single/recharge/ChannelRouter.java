/*
 * Maps channel id strings to a pay fragment class and a processor class, using a table built once
 * in a static block, and turns an OrderModel into the fragment that shows it. Each fragment
 * factory puts the order into a fresh Bundle under "AbsPayFragment.KEY_ORDER", so receiving
 * fragments read it from that one key. Fragment lookup falls back to DefaultOrderFragment for
 * unknown ids, while newChannelHandler returns null for them.
 */
package cn.m4399.single.recharge;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.single.BaseFragment;
import cn.m4399.single.Channel126Processor;
import cn.m4399.single.Channel160Processor;
import cn.m4399.single.Channel39Processor;
import cn.m4399.single.Channel54Processor;
import cn.m4399.single.Channel77Processor;
import cn.m4399.single.PrimaryChannelFragment;
import cn.m4399.single.SecondaryChannelFragment;
import cn.m4399.single.recharge.order.DefaultOrderFragment;
import cn.m4399.single.recharge.order.OrderFragment;
import cn.m4399.single.recharge.order.OrderModel;

import java.util.HashMap;

public class ChannelRouter {

    public static final ChannelRouter INSTANCE = new ChannelRouter();

    /**
     * Filled only by the static block below. register calls HashMap.put, so a repeated id would
     * overwrite the earlier entry.
     */
    private static final ChannelMap CHANNELS = new ChannelMap();
    static {
        // The "160" and "222" entries share both SecondaryChannelFragment and Channel160Processor,
        // so both ids get identical handling.
        CHANNELS.register("39", PrimaryChannelFragment.class, Channel39Processor.class)
                .register("54", PrimaryChannelFragment.class, Channel54Processor.class)
                .register("77", PrimaryChannelFragment.class, Channel77Processor.class)
                .register("126", PrimaryChannelFragment.class, Channel126Processor.class)
                .register("160", SecondaryChannelFragment.class, Channel160Processor.class)
                .register("222", SecondaryChannelFragment.class, Channel160Processor.class);
    }

    public static boolean canRoute(String channelId) {
        return CHANNELS.containsKey(channelId);
    }

    public AbsPayFragment createOrderFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        OrderFragment fragment = new OrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * For order.channelId "54" this builds PrimaryChannelFragment. For an id absent from the
     * table, or a null id, get returns null and DefaultOrderFragment is built with the same
     * arguments.
     */
    public BaseFragment createChannelFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        ChannelEntry entry = CHANNELS.get(order.channelId);
        return entry != null ?
                BaseFragment.newInstance(entry.fragmentClass, bundle) :
                BaseFragment.newInstance(DefaultOrderFragment.class, bundle);
    }

    public AbsPayFragment createDefaultFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        DefaultOrderFragment fragment = new DefaultOrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    public PayProcessor newChannelHandler(String channelId) {
        ChannelEntry entry = CHANNELS.get(channelId);
        try {
            // A fresh processor is made on each call through its no-argument constructor. Any
            // reflective failure is swallowed and returned as null, the same result as an unknown
            // id.
            return entry != null ? entry.handlerClass.newInstance() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static class ChannelEntry {
        Class<? extends AbsPayFragment> fragmentClass;
        Class<? extends PayProcessor> handlerClass;
    }

    private static class ChannelMap extends HashMap<String, ChannelEntry> {
        /**
         * Returns this so that every registration chains inside the single static-initializer
         * expression.
         */
        ChannelMap register(
                String channelId,
                Class<? extends AbsPayFragment> fragmentClass,
                Class<? extends PayProcessor> handlerClass) {
            ChannelEntry entry = new ChannelEntry();
            entry.fragmentClass = fragmentClass;
            entry.handlerClass = handlerClass;
            put(channelId, entry);
            return this;
        }
    }
}
