package cn.m4399.single;

import cn.m4399.single.recharge.AbsPayFragment;
import cn.m4399.single.support.ResourceUtils;

/**
 * Pay page of a channel: the order, the amounts to pick (when the game allows a larger amount)
 * and the confirm button.
 */
public class PrimaryChannelFragment extends AbsPayFragment {

    @Override
    protected int layoutId() {
        return ResourceUtils.layoutId(order.origin.supportExcess() ?
                "m4399single_pay_fragment_channel_se" : "m4399single_pay_fragment_channel_nse");
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        showNavPage(ResourceUtils.stringId("m4399single_pay_label_confirm_pay"), true);
        setupMoneyGrid();
        setupLogo();
    }
}
