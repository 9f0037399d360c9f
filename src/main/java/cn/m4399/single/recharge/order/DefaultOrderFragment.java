package cn.m4399.single.recharge.order;

/**
 * The page after a payment: the order status, or the inquiry while the order is processing.
 */
public class DefaultOrderFragment extends OrderStatusFragment {

    @Override
    protected void setupViews() {
        super.setupViews();
        if (order.status == 1) {
            // The inquiry's outcome shows and reports its own status's text.
            order.withDesc(null);
            InquiryOrderFragment inquiry = new InquiryOrderFragment();
            inquiry.setArguments(getArguments());
            showNavPage(inquiry, false);
        }
    }
}
