/*
 * Base screen of the payment dialog. It binds the order from the fragment arguments to the user,
 * amount and commodity views, and lets subclasses add help, hotline, logo and amount-grid
 * sections. Tapping confirm starts a channel-specific PayProcessor. Its result then replaces the
 * page with a fragment built by ChannelRouter, closes the dialog, or shows a toast. The order
 * object is edited in place by amount selection and payment results, and leaving during an active
 * recharge reports a failed result and delivery to RechargeManager.
 */
package cn.m4399.single.recharge;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.BaseFragment;
import cn.m4399.single.BaseViewHolder;
import cn.m4399.single.HelpPage;
import cn.m4399.single.ViewHolderAdapter;
import cn.m4399.single.basic.PayChannel;
import cn.m4399.single.component.Navigator;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Toaster;

import java.util.ArrayList;

public abstract class AbsPayFragment extends BaseFragment {
    /**
     * Set by readArguments before setupViews, which reads it in its binding steps.
     */
    protected OrderModel order;
    /**
     * Replaced on each startPay with the processor for the order's current channel.
     */
    protected PayProcessor payHandler;
    /**
     * -1 means not yet known. The first adjustLayoutSize fills it from the orientation resource
     * and keeps that value afterwards.
     */
    private int orientation = -1;

    @Override
    protected void setupViews() {
        // The bindings read order and the current user, so readArguments must already have
        // succeeded.
        bindUserId();

        bindOrderInfo();

        setupHelpEntry();

        setClickListener(ResourceUtils.id("m4399single_id_btn_pay_confirm"), new View.OnClickListener() {
            public void onClick(View v) {
                startPay();
            }
        });
    }

    @Override
    public void onExit() {
        // Cancelled by user.
        if (!RechargeManager.instance.isRecharging() || order == null) {
            return;
        }

        String desc = ResourceUtils.string("m4399single_pay_desc_order_cancelled");
        // Sends both a failed result with the cancelled text and a failed delivery of the order,
        // so the game sees the recharge end.
        RechargeManager.instance.notifyResult(false, desc);
        RechargeManager.instance.notifyDeliver(false, order);
    }

    protected final void setupHelpEntry() {
        // set channel info
        PayChannel channel = order.channel();
        if (channel != null) {
            setText(ResourceUtils.id("m4399single_id_tv_help_entry"),
                    ResourceUtils.format("m4399single_pay_prefix_channel_info", channel.shortName));
        }

        // set help entry listener
        setClickListener(ResourceUtils.id("m4399single_id_tv_help_entry"), new View.OnClickListener() {
            public void onClick(View v) {
                PayChannel channel = order.channel();
                if (channel == null) {
                    return;
                }

                // Shows the channel intro in a cancelable dialog whose confirm button only
                // dismisses it.
                new ConfirmDialog(
                        getActivity(),
                        new AbsDialog.DialogParams()
                                .setTitle(channel.shortName)
                                .setCancelable(true)
                                .setPositiveButton(ResourceUtils.text("m4399single_action_confirm"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }),
                        channel.intro
                ).show();
            }
        });
    }

    /**
     * Setup the help entry to show the help page.
     */
    protected final void setupHelpDialog() {
        // Targets the same view as setupHelpEntry; a tap opens HelpPage with back navigation
        // enabled.
        setClickListener(ResourceUtils.id("m4399single_id_tv_help_entry"), new View.OnClickListener() {
            public void onClick(View v) {
                showNavPage(new HelpPage(), true);
            }
        });
    }

    /**
     * Setup the hotline entry for user if anything unexpected happened.
     */
    protected final void setupHotline() {
        final String customerTel = operateConfig().customerTel;

        // The number is wrapped in <u> tags, so Html.fromHtml renders it underlined.
        setText(ResourceUtils.id("m4399single_id_tv_hotline"), Html.fromHtml("<u>" + customerTel + "</u>"));

        setClickListener(ResourceUtils.id("m4399single_id_tv_hotline"), new View.OnClickListener() {
            public void onClick(View v) {
                // call up
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customerTel));
                // NEW_TASK lets the dialer start as its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    protected final void setupLogo() {
        // logo
        ImageView logo = (ImageView) findView(ResourceUtils.id("m4399single_footer_channel_iv_logo"));
        logo.setImageResource(ResourceUtils.drawableId("m4399single_pay_sdk_logo"));
    }

    @Override
    public void onResume() {
        super.onResume();

        adjustLayoutSize();
    }

    /**
     * Initialize the money grid, and preset the best selection based the default amount.
     */
    protected final void setupMoneyGrid() {
        final GridView grid = (GridView) findView(ResourceUtils.id("m4399single_pay_money_grid"));
        if (grid == null) {
            return;
        }

        // Clears the existing item views, so a repeated call rebuilds the grid.
        grid.removeAllViewsInLayout();

        /* init the money amounts */
        final int amounts[] = payConfig().findChannel(order.channelId).handMoneyValues();
        final ArrayList<MoneyItem> models = new ArrayList<>();
        int defaultSel = -1;
        for (int i = 0; i < amounts.length && i < 10; i++) {
            models.add(new MoneyItem(amounts[i], amounts[i] + yuanUnit()));
            // Picks the index whose amount equals order.assign. With amounts {6, 10, 30} and
            // assign 10, defaultSel is 1. With duplicates the last match wins, and with no match
            // it stays -1.
            defaultSel = order.assign == amounts[i] ? i : defaultSel;
        }

        final ViewHolderAdapter<MoneyItem> adapter = new ViewHolderAdapter<MoneyItem>(
                models,
                MoneyItemHolder.class,
                ResourceUtils.layoutId("m4399single_pay_item_handy_money")) {
            /**
             * Disable the {@code HandyMoney} item that smaller than default one,
             * which make it seem to be hidden.
             */
            @Override
            public boolean isEnabled(int position) {
                // Amounts below the order's original amount are disabled. For example, with origin
                // 10 the 6 item cannot be chosen, while 10 and 30 can.
                return models.get(position).money >= order.origin.money();
            }
        };
        grid.setAdapter(adapter);
        grid.setItemChecked(defaultSel, true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped item as checked and redraws, so each holder's selected state
                // follows the choice.
                grid.setItemChecked(position, true);
                adapter.notifyDataSetChanged();

                // Uses the same amounts array the grid was built from, so a position maps directly
                // to an amount.
                changeAssign(amounts[position]);
            }
        });
    }

    protected final void bindOrderInfo() {
        ((TextView) findView(ResourceUtils.id("m4399single_id_tv_order_assign")))
                .setText(String.valueOf(order.assign));
        ((TextView) findView(ResourceUtils.id("m4399single_id_tv_order_commodity")))
                .setText(order.displayCommodity);
    }

    /**
     * Shows the uid of the current user.
     */
    protected final void bindUserId() {
        ((TextView) findView(ResourceUtils.id("m4399single_id_tv_user_id")))
                .setText(user().uid);
    }

    protected final String yuanUnit() {
        return ResourceUtils.string("m4399single_pay_unit_yuan");
    }

    /**
     * Create {@link PayProcessor} by channel for payment.
     */
    protected void startPay() {
        // Create a handler that process all paying steps by the channel,
        // and start paying with it.
        payHandler = ChannelRouter.INSTANCE.newChannelHandler(order.channelId);
        // ChannelRouter returns null for a channel id it has no handler for. The user then sees a
        // generic error, and no request is sent.
        if (payHandler == null) {
            Toaster.show(ResourceUtils.text("m4399single_error_unknown"));
            return;
        }
        payHandler.pay(getActivity(), order, new ResultCallback<OrderModel>() {
            @Override
            public void onFinished(AlResult<OrderModel> result) {
                // The returned order takes the result's code as its status and the result's
                // message as its desc before the next page is chosen.
                OrderModel order = result.getData();
                order
                        .withStatus(result.getCode())
                        .withDesc(result.getMessage());

                // Success and non-network failures both move to the default fragment for the
                // updated order, with back navigation disabled. Code 2 closes the dialog. A
                // network error only shows the message and leaves this page in place.
                if (result.isSuccess()) {
                    AbsPayFragment fragment =
                            ChannelRouter.INSTANCE.createDefaultFragment(order);
                    showNavPage(fragment, false);
                } else if (result.getCode() == 2) {
                    close();
                } else if (result.isNetworkError()) {
                    Toaster.show(result.getMessage());
                } else {
                    AbsPayFragment fragment =
                            ChannelRouter.INSTANCE.createDefaultFragment(order);
                    showNavPage(fragment, false);
                }
            }
        });
    }

    /**
     * Adjust the dialog layout size for portrait or landscape.
     */
    protected void adjustLayoutSize() {
        // Nothing can be sized before the content view exists.
        if (contentView == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

        int rawWidth = ResourceUtils.dimen("m4399single_pay_width_fragment");
        int rawHeight = ResourceUtils.dimen("m4399single_pay_height_fragment");
        // The longer of the two dimens becomes the landscape width and the shorter the portrait
        // width, whichever way the resources define them.
        int landscapeWidth = Math.max(rawWidth, rawHeight);
        int portraitWidth = Math.min(rawWidth, rawHeight);
        int defOrientation = ResourceUtils.integer("m4399_integer_orientation");

        // Keep the first known orientation
        if (orientation == -1) {
            orientation = defOrientation;
        }
        // Example: with dimens 360 and 480 in portrait and a screen width of 300, width = min(360,
        // 300 * 9 / 10 = 270) = 270 and height = 480. Landscape swaps the roles and caps the
        // height at 90% of the screen height.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = Math.min(portraitWidth, ResourceUtils.screenWidth() * 9 / 10);
            layoutParams.height = landscapeWidth;
        } else {
            layoutParams.width = landscapeWidth;
            layoutParams.height = Math.min(portraitWidth, ResourceUtils.screenHeight() * 9 / 10);
        }

        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Pushes the page onto a Navigator over contentView. changeable decides whether back calls
     * goBack or is disabled, and the close button is rebound to close either way.
     */
    protected final void showNavPage(Object page, boolean changeable) {
        Navigator navigator = new Navigator(contentView)
                .push(page);
        if (changeable) {
            navigator.enableBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } else {
            navigator.disableBack();
        }

        setClickListener(ResourceUtils.id("m4399single_id_iv_nav_close"), new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Invoked by handy money selection.
     */
    protected void changeAssign(int assign) {
        // Mutates the shared order, then rebinds the amount and commodity texts to show the new
        // amount.
        order.withAssign(assign);
        bindOrderInfo();

        // Enable the confirm button, which may be disabled.
        View button = findView(ResourceUtils.id("m4399single_id_btn_pay_confirm"));
        // The confirm button may start disabled, so any selection enables it.
        if (!button.isEnabled()) {
            button.setEnabled(true);
        }
    }

    @Override
    protected boolean readArguments() {
        // Returns false when there are no arguments or no order under "AbsPayFragment.KEY_ORDER".
        // A found order is reset before use.
        if (getArguments() != null) {
            order = (OrderModel) getArguments().getSerializable("AbsPayFragment.KEY_ORDER");
            if (order != null) {
                order.reset();
                return true;
            }
        }

        return false;
    }

    /**
     * Show the maintenance info of the channel.
     */
    protected final void showChannelInfo(String channel) {
        // The title uses the channel's short name, and the maintenance message is rendered as HTML
        // in a cancelable dialog.
        PayChannel payChannel = payConfig().findChannel(channel);
        new ConfirmDialog(
                getActivity(),
                new AbsDialog.DialogParams()
                        .setCancelable(true)
                        .setTitle(ResourceUtils.format("m4399single_pay_mt_title", payChannel.shortName))
                        .setPositiveButton(ResourceUtils.text("m4399single_action_confirm"),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }),
                Html.fromHtml(payChannel.mtMessage)
        ).show();
    }

    /**
     * One grid entry. money is compared in isEnabled, and label is the amount followed by the
     * yuanUnit() text.
     */
    static class MoneyItem {
        int money;
        String label;

        MoneyItem(int money, String label) {
            this.money = money;
            this.label = label;
        }
    }

    /**
     * Shows the label and mirrors the grid selection through the text view's selected state.
     */
    static class MoneyItemHolder extends BaseViewHolder<MoneyItem> {
        TextView moneyText;

        @Override
        protected void bindViews(View root) {
            moneyText =
                    (TextView) root.findViewById(ResourceUtils.id("m4399single_pay_handy_tv_money"));
        }

        @Override
        protected void bindItem(MoneyItem item, boolean selected) {
            moneyText.setText(item.label);
            moneyText.setSelected(selected);
        }
    }

}
