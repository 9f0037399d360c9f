/*
 * Maps an order status code to four resource ids used by OrderStatusFragment: color, icon, subject
 * text and description text. Codes 0 to 3 index a static table in that order: success, processing,
 * cancelled, failed. Any other code gets a newly built aborted style. The table's ids are resolved
 * once, when the class is initialized.
 */
package cn.m4399.single.recharge.order;

import cn.m4399.single.support.ResourceUtils;

/**
 * Pay result styles based on the specified action.
 * <ul>
 * <li>color: the result color.
 * <li>icon: the icon res id.
 * <li>subject: the result title.
 * <li>desc: the result description.
 * </ul>
 */
public class OrderStatusStyles {

    /**
     * The row index equals the status code; cancelled and failed share color and icon and differ
     * only in their texts.
     */
    private static final int[][] styles = {
        {
            ResourceUtils.colorId("m4399single_color_green_54ba3d"),
            ResourceUtils.drawableId("m4399single_pay_success"),
            ResourceUtils.stringId("m4399single_pay_subject_order_success"),
            ResourceUtils.stringId("m4399single_pay_desc_order_success")
        }, {
        ResourceUtils.colorId("m4399_color_primary"),
        ResourceUtils.drawableId("m4399single_pay_processing"),
        ResourceUtils.stringId("m4399single_pay_subject_order_processing"),
        ResourceUtils.stringId("m4399single_pay_desc_order_processing")
    }, {
        ResourceUtils.colorId("m4399_color_accent"),
        ResourceUtils.drawableId("m4399single_pay_failure"),
        ResourceUtils.stringId("m4399single_pay_subject_order_cancelled"),
        ResourceUtils.stringId("m4399single_pay_desc_order_cancelled")
    }, {
        ResourceUtils.colorId("m4399_color_accent"),
        ResourceUtils.drawableId("m4399single_pay_failure"),
        ResourceUtils.stringId("m4399single_pay_subject_order_failed"),
        ResourceUtils.stringId("m4399single_pay_desc_order_failed")
    }
    };

    /**
     * e.g. styleFor(2) returns the shared cancelled row, while styleFor(-1) or styleFor(7) builds
     * a new aborted array on each call.
     */
    public static int[] styleFor(int action) {
        // Unknown status is shown as aborted.
        if (action < 0 || action > 3) {
            return new int[]{
                ResourceUtils.colorId("m4399_color_accent"),
                ResourceUtils.drawableId("m4399single_pay_failure"),
                ResourceUtils.stringId("m4399single_pay_subject_order_aborted"),
                ResourceUtils.stringId("m4399single_pay_desc_order_aborted")
            };
        }

        return styles[action];
    }
}
