/*
 * A page listing each payment channel's short name and introduction. setupViews pushes the title
 * onto a Navigator whose back button leaves the page. It then fills the list through a
 * ViewHolderAdapter built from the configured channel list, the FaqHolder class and the item
 * layout.
 */
package cn.m4399.single;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.single.basic.PayChannel;
import cn.m4399.single.component.Navigator;
import cn.m4399.single.support.ResourceUtils;

/**
 * Questions about paying: each channel with its introduction.
 */
public class HelpPage extends BaseFragment {

    @Override
    protected int layoutId() {
        return ResourceUtils.layoutId("m4399single_pay_fragment_channel_faq");
    }

    @Override
    protected void setupViews() {
        new Navigator(contentView)
                .push(ResourceUtils.stringId("m4399single_pay_title_faq"))
                .enableBack(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
        ((ListView) findView(ResourceUtils.id("m4399single_pay_channel_info_list"))).setAdapter(
                new ViewHolderAdapter<>(payConfig().channelList(), FaqHolder.class,
                        ResourceUtils.layoutId("m4399single_pay_item_channel_faq")));
    }

    /**
     * Finds its two text views once in bindViews; bindItem only sets text, so bindViews must run
     * first on each item view.
     */
    static class FaqHolder extends BaseViewHolder<PayChannel> {
        TextView name;
        TextView intro;

        @Override
        protected void bindViews(View root) {
            name = (TextView) root.findViewById(ResourceUtils.id("m4399single_pay_channel_tv_name"));
            intro = (TextView) root.findViewById(ResourceUtils.id("m4399single_pay_channel_tv_intro"));
        }

        @Override
        protected void bindItem(PayChannel item, boolean selected) {
            // The selected flag plays no part, so every row looks the same.
            name.setText(item.shortName);
            intro.setText(item.intro);
        }
    }
}
