/*
 * Shows an upgrade offer and drives it through download and install using one UpgradeModel. Two
 * steps set the dialog's content: DownloadPromptStep offers the download with its size, and
 * ReadyToInstallStep offers installation once a file is ready; initData picks one from the model.
 * The click listeners call Upgrader, whose progress comes back through downloadListener and
 * installListener, which swap panels, update the speed display and rewire the single positive
 * button. A compulsory upgrade has no negative button, cannot be cancelled, and only exits the app
 * on a quick double Back press.
 */
package cn.m4399.single.upgrade;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.App;
import cn.m4399.single.support.ProgressListener;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.SpanUtil;
import cn.m4399.single.support.Toaster;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    /**
     * Counts download retries; install failures only read it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    private final UpgradeModel upgradeInfo;
    private long lastBackPressTime = 0;
    /**
     * Used both for the first download button and for the retry button, so each retry starts a new
     * Upgrader.download with the same listener.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Upgrader.download(upgradeInfo, downloadListener);
        }
    };
    private ProgressListener<Void> downloadListener = new ProgressListener<Void>() {
        // Created lazily on the first progress call, because the total size is only known from
        // those values.
        private SpeedTracker speedTracker;

        @Override
        public void onStart() {
            // Swaps the info panel for the progress panel while downloading.
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_info"), false);
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_progress"), true);
        }

        @Override
        public void onProgress(long... values) {
            if (speedTracker == null) {
                // values[0] is taken as bytes done and values[1] as the total, matching the
                // tracker's constructor.
                speedTracker = new SpeedTracker(values[0], values[1]);
            }
            speedTracker.update(values[0]);

            // Rebinding the button on every tick keeps it enabled but toast-only, so a tap during
            // the download does not start another one.
            setPositiveButton(ResourceUtils.stringId("m4399single_upd_label_downloading"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toaster.show(ResourceUtils.stringId("m4399single_upd_msg_downloading"));
                }
            });
        }

        @Override
        public void onFinished(int state, String message, Void data) {
            switch (state) {
                // States 0 and -1 both lead to the install step; any other state is a failure
                // whose message is shown.
                case 0:
                case -1:
                    runStep(new ReadyToInstallStep());
                    break;
                default:
                    //Download failed
                    Toaster.show(message);
                    // Each failure with retries left records one and rebinds the download action.
                    // Once the counter is exhausted, the retry button only toasts.
                    if (retryCounter.canRetry()) {
                        retryCounter.recordRetry();
                        setPositiveButton(ResourceUtils.stringId("m4399single_action_retry"),
                                downloadClickListener);
                    } else {
                        setPositiveButton(ResourceUtils.stringId("m4399single_action_retry"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toaster.show(ResourceUtils.stringId("m4399single_upd_retry_too_many_times"));
                                    }
                                }
                        );
                    }
                    break;
            }
        }
    };
    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Upgrader.install(upgradeInfo, installListener);
        }
    };
    private ProgressListener<Void> installListener = new ProgressListener<Void>() {
        @Override
        public void onStart() {
            // Disables the positive button while installation is being prepared, so it cannot be
            // tapped twice.
            setViewText(ResourceUtils.id("m4399single_id_tv_positive"), ResourceUtils.stringId("m4399single_upd_progress_prepare_install"));
            findViewById(ResourceUtils.id("m4399single_id_tv_positive")).setEnabled(false);
        }

        @Override
        public void onProgress(long... values) {
            long step = values[0];
            // Steps 4 and 5 are the values TaskMerge sends before and after a successful patch
            // merge.
            if (step == 4L) {  //The first step of installing
                setViewText(ResourceUtils.id("m4399single_id_tv_positive"), ResourceUtils.stringId("m4399single_upd_progress_merge"));
                findViewById(ResourceUtils.id("m4399single_id_tv_positive")).setEnabled(false);
            } else if (step == 5L) {  //The second step. Can always install now.
                setPositiveButton(ResourceUtils.stringId("m4399single_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onFinished(int state, String message, Void data) {
            // On failure the install button comes back only while the retry counter allows it;
            // this path does not advance the counter.
            if (state != 0) {
                Toaster.show(message);
                if (retryCounter.canRetry()) {
                    setPositiveButton(ResourceUtils.stringId("m4399single_upd_install_now"), installClickListener);
                }
            }
        }
    };

    public UpgradeDialog(@NonNull Activity context, UpgradeModel info) {
        // A compulsory upgrade makes the dialog non-cancelable.
        super(context, new AbsDialog.Options()
                .cancelable(!info.isCompel())
                .layout(ResourceUtils.layoutId("m4399single_upd_dialog_upgrade_info")));
        upgradeInfo = info;
    }

    @Override
    protected void initView() {
        setCancelable(options.cancelable);
        // Touching outside never closes the dialog, even for optional upgrades; those close
        // through the negative button or Back.
        setCanceledOnTouchOutside(false);
        inflateStub(ResourceUtils.id("m4399single_id_stub_positive_container"));

        // Optional upgrades get a "next time" button and a divider, and that button just
        // dismisses. Compulsory ones keep a single button with the single-button background.
        if (!upgradeInfo.isCompel()) {
            inflateStub(ResourceUtils.id("m4399single_id_stub_negative_container"));
            inflateStub(ResourceUtils.id("m4399single_id_stub_vertical_divider"));
            TextView negativeBtn = (TextView) findViewById(ResourceUtils.id("m4399single_id_tv_negative"));
            negativeBtn.setText(ResourceUtils.stringId("m4399single_upd_action_next_time"));
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            findViewById(ResourceUtils.id("m4399single_id_tv_positive"))
                    .setBackgroundResource(ResourceUtils.drawableId("m4399single_ripple_dialog_single_btn"));
        }
    }

    @Override
    protected void initData() {
        TextView upgradeMsg = (TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_message"));
        // CRLF breaks in the message would collapse when rendered as HTML, so they become <br/>
        // before Html.fromHtml.
        upgradeMsg.setText(Html.fromHtml(upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")));
        // Lets the message view scroll when its text is longer than the view.
        upgradeMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        ((TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_time")))
                .setText(ResourceUtils.format("m4399single_upd_time",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .format(new Date(upgradeInfo.dateline()))));

        if (upgradeInfo.havePreparedFile()) {  //Already downloaded, go install
            runStep(new ReadyToInstallStep());
        } else {  //Ask for downloading
            runStep(new DownloadPromptStep());
        }
    }

    @Override
    public void onBackPressed() {
        // For a compulsory upgrade, Back first shows a hint and stamps the time; a second press
        // within 2,000 ms dismisses and exits the app. Presses at t and t+1,500 ms exit, while
        // presses at t and t+2,500 ms just show the hint again.
        if (upgradeInfo.isCompel()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < 2000L) {
                dismiss();
                App.exitApp(DeviceInfo.getInstance().getActivity());
            } else {
                Toaster.show(ResourceUtils.stringId("m4399single_upd_force_hint"));
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every button state goes through here, which re-enables the button that onStart or step 4
     * disabled.
     */
    private void setPositiveButton(int resId, View.OnClickListener clickListener) {
        TextView positiveTv = (TextView) findViewById(ResourceUtils.id("m4399single_id_tv_positive"));
        positiveTv.setEnabled(true);
        positiveTv.setText(resId);
        positiveTv.setOnClickListener(clickListener);
    }

    private void runStep(UpgradeStep step) {
        step.run();
    }

    private String formatString(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * canRetry is true while count <= 5, so counts 0 to 5 pass and the sixth recordRetry exhausts
     * it.
     */
    private static class RetryCounter {
        private int count;

        public boolean canRetry() {
            return count <= 5;
        }

        public void recordRetry() {
            ++count;
        }
    }

    private interface UpgradeStep {
        void run();
    }

    /**
     * Shows the info panel with the install title and the upgrade size marked as downloaded, then
     * binds the install action.
     */
    private class ReadyToInstallStep implements UpgradeStep {
        @Override
        public void run() {
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_info"), true);
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_progress"), false);
            setDialogTitle(ResourceUtils.format("m4399single_upd_install_title",
                    upgradeInfo.apkVersionName()));

            TextView sizeTextView = (TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_size"));
            // Size is shown in MiB with one decimal, so 15,728,640 bytes gives 15.0M.
            String sizeText = formatString("%.1fM",
                    upgradeInfo.upgradeSize() / (1024f * 1024f));
            sizeTextView.setText(
                    SpanUtil.format(ResourceUtils.stringId("m4399single_upd_fmt_apk_size_downloaded"),
                            new Pair<>(sizeText,
                                    new CharacterStyle[]{new ForegroundColorSpan(
                                            ResourceUtils.color("m4399_color_primary"))}),
                            new Pair<>(ResourceUtils.string("m4399single_upd_fmt_downloaded"),
                                    new CharacterStyle[]{new ForegroundColorSpan(
                                            ResourceUtils.color("m4399_color_primary"))})
                    ));

            setPositiveButton(ResourceUtils.stringId("m4399single_upd_install_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Upgrader.install(upgradeInfo, installListener);
                }
            });
        }
    }

    /**
     * Updates the speed text, completed size and progress bar from byte counts. After the first
     * display it does so at most once per 400 ms.
     */
    private class SpeedTracker {
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        /**
         * first is the byte count and second the wall-clock time in ms of the last displayed
         * sample.
         */
        private Pair<Long, Long> lastSample;
        private final float totalSize;

        public SpeedTracker(long currentValue, float totalSize) {
            this.totalSize = totalSize;
            lastSample = new Pair<>(currentValue, System.currentTimeMillis());
            speedView = (TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_speed"));
            sizeView = (TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResourceUtils.id("m4399single_upd_progress"));
            updateViews(currentValue);
        }

        /**
         * Progress is a percentage: 5,242,880 of 10,485,760 bytes gives (int)(0.5 * 100) = 50.
         */
        private void updateViews(long completed) {
            // Speed since the last sample, over the time since it (at least the 0.4s refresh interval)
            speedView.setText(formatSpeed(completed));

            // Size progress
            sizeView.setText(formatString("%.1fM / %.1fM",
                    completed / (1024f * 1024f), totalSize / (1024f * 1024f)));

            // Bar progress
            progressBar.setProgress((int) (completed / totalSize * 100));
        }

        private String formatSpeed(long completed) {
            // Divides by the time since the last sample, at least 0.4 s. For example, 204,800 new
            // bytes in 0.4 s gives 204800 / (0.4 * 1024) = 500 KB/S. At construction the delta is
            // 0, so the first display is 0.0 KB/S.
            float seconds = Math.max(System.currentTimeMillis() - lastSample.second, 400L) / 1000f;
            float speed = (completed - lastSample.first) / (seconds * 1024f);
            // Speeds of 1024 KB/s and up are shown in M/S, e.g. 2,048 KB/s as 2.0 M/S.
            if (speed < 1024) {
                return formatString("%.1f KB/S", speed);
            } else {
                return formatString("%.1f M/S", speed / 1024f);
            }
        }

        void update(long completed) {
            //Refresh every 0.4s
            if (System.currentTimeMillis() - lastSample.second < 400L) {
                return;
            }
            // The sample is captured before the views update but stored after, so formatSpeed
            // still measures against the previous sample.
            Pair<Long, Long> newSample = new Pair<>(completed, System.currentTimeMillis());
            updateViews(completed);
            lastSample = newSample;
        }
    }

    /**
     * Offers the download. For a patch upgrade it shows the patch size beside the full APK size
     * struck through.
     */
    private class DownloadPromptStep implements UpgradeStep {
        private CharSequence buildSizeText() {
            String apkSizeStr =
                    formatString("%.1fM", upgradeInfo.apkSizeByte() / (1024f * 1024f));
            CharSequence sizeText;
            if (upgradeInfo.isPatchUpgrade()) {
                String patchSizeStr = formatString("%.1fM", upgradeInfo.patchSizeByte() / (1024f * 1024f));
                sizeText = SpanUtil.format(ResourceUtils.stringId("m4399single_upd_fmt_patch_size"),
                        new Pair<>(patchSizeStr,
                                new CharacterStyle[]{new ForegroundColorSpan(
                                        ResourceUtils.color("m4399_color_primary"))}),
                        new Pair<>(apkSizeStr,
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(
                                                ResourceUtils.color("m4399_color_primary")),
                                        new StrikethroughSpan()
                                }));
            } else {
                sizeText = SpanUtil.format(ResourceUtils.stringId("m4399single_upd_fmt_apk_size"),
                        new Pair<>(apkSizeStr,
                                new CharacterStyle[]{new ForegroundColorSpan(
                                        ResourceUtils.color("m4399_color_primary"))}));
            }
            return sizeText;
        }

        @Override
        public void run() {
            setDialogTitle(ResourceUtils.format("m4399single_upd_title",
                    upgradeInfo.apkVersionName()));
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_info"), true);
            setViewVisible(ResourceUtils.id("m4399single_upd_ll_container_progress"), false);

            ((TextView) findViewById(ResourceUtils.id("m4399single_upd_tv_size")))
                    .setText(buildSizeText());

            // Uses the shared downloadClickListener, the same one the retry path rebinds.
            setPositiveButton(ResourceUtils.stringId("m4399single_upd_now"), downloadClickListener);
        }
    }
}
