/*
 * Shows the final state of an order: icon, colored subject and description, amount, commodity, pay
 * id, optional tips, hotline and help. readArguments turns the order status into a four-entry
 * style from OrderStatusStyles. setupViews reads it by index: 0 color, 1 icon, 2 subject text, 3
 * default description. The back key closes the page.
 */
package cn.m4399.single.recharge.order;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.recharge.AbsPayFragment;
import cn.m4399.single.support.ResourceUtils;

public class OrderStatusFragment extends AbsPayFragment {
    // Color, icon, subject and desc of the order status.
    int[] statusStyle;

    @Override
    protected int layoutId() {
        return ResourceUtils.layout("m4399single_pay_fragment_order_status");
    }

    @Override
    protected boolean readArguments() {
        boolean hasOrder = super.readArguments();
        if (hasOrder) {
            // status:
            // 0 - success, 1 - processing, 2 - cancelled, 3 - failed, others - aborted.
            statusStyle = OrderStatusStyles.styleFor(order.status);
        }
        return hasOrder;
    }

    @Override
    protected void setupViews() {
        showNavPage(ResourceUtils.stringId("m4399single_pay_title_display_order"), false);

        ((ImageView) findView(ResourceUtils.id("m4399single_id_iv_order_state"))).setImageResource(
                statusStyle[1]);

        // The subject uses the style's color and its subject string, entries 0 and 2.
        setLabel(ResourceUtils.id("m4399single_id_tv_order_state_subject"), statusStyle[0],
                statusStyle[2]);
        // If desc is empty, set the default desc.
        if (TextUtils.isEmpty(order.desc)) {
            // A description from the order takes precedence over the style's default text; both
            // use the same color.
            setLabel(ResourceUtils.id("m4399single_id_tv_order_state_desc"),
                    statusStyle[0],
                    statusStyle[3]);
        } else {
            setTextAndColor(ResourceUtils.id("m4399single_id_tv_order_state_desc"),
                    statusStyle[0], order.desc);
        }

        // Total assign money
        setText(ResourceUtils.id("m4399single_id_tv_order_assign"), order.assign + yuanUnit());

        // Commodity
        setText(ResourceUtils.id("m4399single_id_tv_order_commodity"), order.displayCommodity);

        // Order No. When NO order no, hide whole column.
        if (!TextUtils.isEmpty(order.payId)) {
            ((TextView) rootView.findViewById(
                ResourceUtils.id("m4399single_pay_order_status_tv_id"))).setText(order.payId);
        } else {
            // Hide order no if not available.
            rootView.findViewById(
                ResourceUtils.id("m4399single_pay_order_status_ll_container")).setVisibility(View.GONE);
        }

        // The third argument is true only when the order has non-empty tips.
        setOptionalText(ResourceUtils.id("m4399single_pay_order_status_tv_warm"), order.tips, !TextUtils.isEmpty(order.tips));

        setupHotline();
        setupHelpDialog();
    }

    /**
     * Resolves the string resource first, then shares the color handling of setTextAndColor.
     */
    private void setLabel(int id, int color, int textRes) {
        setTextAndColor(id, color, getString(textRes));
    }

    private void setTextAndColor(int id, int color, String text) {
        TextView textView = (TextView) rootView.findViewById(id);
        // A view missing from the layout is skipped silently.
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(ResourceUtils.color(color));
        }
    }

    @Override
    public boolean handleBack() {
        // Back closes the page and reports the key as handled.
        close();
        return true;
    }
}
