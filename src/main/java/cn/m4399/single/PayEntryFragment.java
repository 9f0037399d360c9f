/*
 * Recharge entry page that lists the channels fitting the current order in a grid and checks the
 * one whose id came in the arguments. Tapping a channel either shows its information, for channels
 * in state 0, or stores the channel on the order and moves to the page ChannelRouter builds for
 * that order.
 */
package cn.m4399.single;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.single.recharge.AbsPayFragment;
import cn.m4399.single.recharge.ChannelRouter;
import cn.m4399.single.support.ResourceUtils;

import java.util.List;

/**
 * First page of a recharge: the channels that fit the order, the last used one checked.
 */
public class PayEntryFragment extends AbsPayFragment {
    /**
     * Channel id passed in the arguments; stays null when there are no arguments, and then no grid
     * item is checked.
     */
    private String memoChannel;

    @Override
    protected int layoutId() {
        return ResourceUtils.layoutId("m4399single_pay_channel_grid_fragment");
    }

    @Override
    protected boolean readArguments() {
        if (getArguments() != null) {
            memoChannel = getArguments().getString("ChannelGridFragment.KEY_MEMO_CHANNEL");
        }
        return super.readArguments();
    }

    @Override
    protected void setupViews() {
        showNavPage(ResourceUtils.stringId("m4399single_pay_channel_grid_fragment"), false);
        bindUserId();
        bindOrderInfo();
        setupHelpDialog();

        // The order field is inherited from AbsPayFragment; the same list backs both the adapter
        // and the click handler, so a position maps to the same icon in each.
        final List<ChannelIcon> icons = ChannelIcon.listForOrder(order);
        GridView grid = (GridView) findView(ResourceUtils.id("m4399single_pay_grid_channel"));
        grid.setAdapter(new ViewHolderAdapter<>(icons, IconHolder.class,
                ResourceUtils.layoutId("m4399single_pay_item_channel_icon")));
        // Every icon whose id equals the remembered one is checked; ViewHolderAdapter reads the
        // checked state when it binds each item and passes it on as selected.
        for (int i = 0; i < icons.size(); i++) {
            if (icons.get(i).id.equals(memoChannel)) {
                grid.setItemChecked(i, true);
            }
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelIcon icon = icons.get(position);
                // 维护中的通道只显示维护信息
                if (icon.state == 0) {
                    showChannelInfo(icon.id);
                    return;
                }
                // The channel has to be set on the order first, because createChannelFragment
                // picks the next page from that order.
                order.withChannel(icon.id);
                showNavPage(ChannelRouter.INSTANCE.createChannelFragment(order), true);
            }
        });
    }

    static class IconHolder extends BaseViewHolder<ChannelIcon> {
        View mtMark;
        TextView name;

        @Override
        protected void bindViews(View root) {
            mtMark = root.findViewById(ResourceUtils.id("m4399single_pay_channel_niv"));
            name = (TextView) root.findViewById(ResourceUtils.id("m4399single_pay_channel_tv"));
        }

        @Override
        protected void bindItem(ChannelIcon item, boolean selected) {
            // The mark shows only for state 0 channels, the same state that makes a tap show
            // information instead of paying.
            mtMark.setVisibility(item.state == 0 ? View.VISIBLE : View.INVISIBLE);
            name.setText(item.shortName);
            name.setSelected(selected);
        }
    }
}
