/*
 * Shows a waiting screen for a paid order while polling the server for its status, and after a
 * countdown lets the user give up waiting. readArguments picks the channel handler and the
 * countdown length from the order. The first onStart starts both the StatusPoller loop and the
 * countdown on the give-up label. Each poll round runs an HTTP query on the SDK executor and
 * checks it one second later on the main looper. The round then either hands a final status to
 * payHandler.resumeOrder or starts again. The abandoned flag, set from the confirm dialog, stops
 * new rounds, and onDestroyView and onDestroy drop the pending countdown and poll callbacks.
 */
package cn.m4399.single.recharge.order;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.recharge.AbsPayFragment;
import cn.m4399.single.recharge.ChannelRouter;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.component.ProgressAnimator;
import cn.m4399.single.support.network.HttpClient;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * The fragment to query order status.
 */
public class InquiryOrderFragment extends AbsPayFragment {
    // The TextView to show the time counter.
    private TextView giveUpView;
    // Remaining seconds before the user may give up inquiring.
    private int remainingSeconds;
    /**
     * Guards onStart so that a second onStart on the same fragment does not start a second poller
     * and a second countdown.
     */
    private boolean started = false;
    /**
     * Set once the user confirms giving up; pollOrderStatus checks it before queuing a query, so
     * no new round starts after that.
     */
    private boolean abandoned;
    /**
     * Stays null until the first onStart, which is why onDestroy checks it.
     */
    private StatusPoller poller;

    @Override
    protected int layoutId() {
        return ResourceUtils.layout("m4399single_pay_fragment_inquiry_order");
    }

    @Override
    protected boolean readArguments() {
        boolean hasOrder = super.readArguments();
        payHandler = ChannelRouter.INSTANCE.newChannelHandler(order.channelId);

        // The countdown length in seconds comes from the channel, e.g. 5 shows 5, 4, 3, 2, 1 one
        // second apart and enables the give-up action after five seconds.
        remainingSeconds = order.channel().inquiryDuration;
        return hasOrder;
    }

    @Override
    protected void setupViews() {
        giveUpView = (TextView) findView(ResourceUtils.id("m4399single_pay_inquiry_order_tv_give_up"));

        TextView textOrderId = (TextView) findView(ResourceUtils.id("m4399single_pay_inquiry_tv_order"));
        textOrderId.setText(ResourceUtils.format("m4399single_pay_fmt_order_id", order.payId));
        TextView tvAccountTips = (TextView) findView(ResourceUtils.id("m4399single_pay_inquiry_tv_uid"));
        tvAccountTips.setText(ResourceUtils.format("m4399single_pay_fmt_account_online", user().accountName));

        ProgressAnimator.start(
            (ImageView) findView(ResourceUtils.id("m4399single_id_iv_progress_indicator")),
                0);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            // Start a timer to query order status every one second.
            poller = new StatusPoller();
            poller.pollOrderStatus();

            // Start a timer.
            startCountdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbind the handler for counting.
        giveUpView.removeCallbacks(countdownTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop polling: nobody is left to take the result.
        if (poller != null) {
            // Each poll round is scheduled from the previous check, so clearing the pending check
            // ends the loop; a query already running on the executor still finishes, but nothing
            // reads its result.
            poller.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean handleBack() {
        // Back key is disabled.
        return true;
    }

    /**
     * Shows the first value at once and decrements it, then hands off to countdownTask through the
     * view's message queue.
     */
    private void startCountdown() {
        giveUpView.setText(ResourceUtils.format("m4399single_pay_fmt_abort_inquiring", remainingSeconds));
        --remainingSeconds;
        giveUpView.postDelayed(countdownTask, 1000);
    }

    // Count down, then let the user give up inquiring.
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            TextView tvGiveUp = (TextView) findView(ResourceUtils.id("m4399single_pay_inquiry_order_tv_give_up"));

            if (remainingSeconds > 0) {
                tvGiveUp.setText(ResourceUtils.format("m4399single_pay_fmt_abort_inquiring", remainingSeconds));
                --remainingSeconds;

                // Continue counting 1 second.
                tvGiveUp.postDelayed(countdownTask, 1000);
            } else {
                // The click listener is attached only when the count reaches zero, so taps during
                // the countdown have no effect.
                tvGiveUp.setEnabled(true);
                tvGiveUp.setAlpha(1);
                tvGiveUp.setText(ResourceUtils.stringId("m4399single_pty_tool_text_abandon_inquiring"));

                // Will give up the order status inquiring.
                tvGiveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAbandonConfirm();
                    }
                });
            }
        }
    };

    private void showAbandonConfirm() {
        final DialogInterface.OnClickListener actionAbandon =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // If the fragment is no longer attached, the click does nothing and the dialog
                    // stays open.
                    if (getActivity() != null) {
                        dlg.dismiss();
                        // Setting the flag first means the next pollOrderStatus call schedules
                        // nothing.
                        abandoned = true;
                        // Status 2 is the code that OrderStatusStyles shows as cancelled.
                        payHandler.resumeOrder(getActivity(), order.withStatus(2));
                        getActivity().finish();
                    }
                }
            };
        final DialogInterface.OnClickListener actionContinue =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // Polling never paused while the dialog was open, so dismissing it is all that
                    // is needed to keep waiting.
                    dlg.dismiss();
                    // Continue to query order status.
                }
            };

        // cancelable(false) forces the user to pick one of the two buttons.
        ConfirmDialog confirm = new ConfirmDialog(
            getActivity(),
            new AbsDialog.DialogParams().cancelable(false)
                                        .title(ResourceUtils.stringId("m4399single_pay_title_alert_abandon_inquiring"))
                                        .positive(ResourceUtils.stringId("m4399single_pay_action_abandon_inquiring"),
                                            actionAbandon)
                                        .negative(ResourceUtils.stringId("m4399single_pay_action_continue_inquiring"),
                                            actionContinue),
            ResourceUtils.stringId("m4399single_pay_message_alert_abandon_inquiring"));
        confirm.show();
    }

    /**
     * Posts every result check to a Handler on the main looper, so the reading of results and
     * resumeOrder run on the UI thread while the network query runs on the executor.
     */
    public class StatusPoller {
        private final Handler handler = new Handler(Looper.getMainLooper());

        StatusPoller() {
        }

        // Query the order status, and poll again while it is still processing.
        void pollOrderStatus() {
            // Does a blocking GET for this order's pay id and reduces the reply to the channel
            // parser's code: 0 success, 1 still processing, 3 failure.
            FutureTask<Integer> queryTask = new FutureTask<>(new Callable<Integer>() {
                @Override
                public Integer call() {
                    JSONObject json = HttpClient.get()
                                                .url("https://pay.example/sdk_pay_notify.php")
                                                .param("ac", "display")
                                                .param("porder", order.payId)
                                                .execute()
                                                .toJson();
                    AlResult<Void> ret = OrderResultParsers.parserFor(order.channelId).parse(json);

                    return ret.getCode();
                }
            });

            if (!abandoned) {
                Sdk.getExecutor().execute(queryTask);
                // Handle order status query result.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the query is done, get() throws when call() threw or the task was
                        // cancelled; status then stays null and is treated like processing.
                        if (queryTask.isDone()) {
                            Integer status = null;
                            try {
                                status = queryTask.get();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Status 1 means the order is still processing.
                            if (status != null && status != 1) {
                                // Any code other than 1, e.g. 0 or 3, ends polling by passing the
                                // status on to the channel handler.
                                payHandler.resumeOrder(getActivity(), order.withStatus(status));
                            } else {
                                pollOrderStatus();
                            }
                        } else {
                            // Abort and continue polling.
                            queryTask.cancel(true);
                            // cancel(true) interrupts the slow query and a fresh round starts, so
                            // each round waits about one second for an answer.
                            pollOrderStatus();
                        }
                    }
                }, 1000);
            }
        }
    }
}
