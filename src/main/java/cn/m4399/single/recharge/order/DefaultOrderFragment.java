package cn.m4399.single.recharge.order;

/**
 * The page after a payment: the order status, or the inquiry while the order is processing.
 */
public class DefaultOrderFragment extends OrderStatusFragment {

    @Override
    protected void setupViews() {
        super.setupViews();
        if (order.status == 1) {
            InquiryOrderFragment inquiry = new InquiryOrderFragment();
            inquiry.setArguments(getArguments());
            showNavPage(inquiry, false);
        }
    }
}
