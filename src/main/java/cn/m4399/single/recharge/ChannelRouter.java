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

    private static final ChannelMap CHANNELS = new ChannelMap();
    static {
        CHANNELS.register("39", PrimaryChannelFragment.class, Channel39Processor.class)
                .register("54", PrimaryChannelFragment.class, Channel54Processor.class)
                .register("77", PrimaryChannelFragment.class, Channel77Processor.class)
                .register("126", PrimaryChannelFragment.class, Channel126Processor.class)
                .register("160", SecondaryChannelFragment.class, Channel160Processor.class)
                .register("222", SecondaryChannelFragment.class, Channel160Processor.class);
    }

    public AbsPayFragment createOrderFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        OrderFragment nf = new OrderFragment();
        nf.setArguments(bundle);
        return nf;
    }

    public BaseFragment createChannelFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        ChannelEntry creator = CHANNELS.get(order.channelId);
        return creator != null ?
                BaseFragment.newInstance(creator.fragmentClass, bundle) :
                BaseFragment.newInstance(DefaultOrderFragment.class, bundle);
    }

    public AbsPayFragment createDefaultFragment(OrderModel order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AbsPayFragment.KEY_ORDER", order);

        DefaultOrderFragment df = new DefaultOrderFragment();
        df.setArguments(bundle);
        return df;
    }

    @Nullable
    public PayProcessor newChannelHandler(String ch) {
        ChannelEntry creator = CHANNELS.get(ch);
        try {
            return creator != null ? creator.handlerClass.newInstance() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static class ChannelEntry {
        Class<? extends AbsPayFragment> fragmentClass;
        Class<? extends PayProcessor> handlerClass;
    }

    private static class ChannelMap extends HashMap<String, ChannelEntry> {
        ChannelMap register(
                String key,
                Class<? extends AbsPayFragment> f,
                Class<? extends PayProcessor> processor) {
            ChannelEntry creator = new ChannelEntry();
            creator.fragmentClass = f;
            creator.handlerClass = processor;
            put(key, creator);
            return this;
        }
    }
}
