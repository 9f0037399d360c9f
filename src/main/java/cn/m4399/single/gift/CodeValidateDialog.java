/*
 * Dialog in which the user enters a gift code that is checked first on the device and then by the
 * server. Pressing confirm runs a local check-character test, and codes that pass go to
 * GiftCodeChecker, which reports back through the GiftCodeCallback methods here. Each outcome
 * appears in a short-lived dialog at the bottom of the screen. On success this dialog closes and
 * the listener gets the code. On rejection the code is remembered, and confirm stays disabled
 * while the input still equals it. A clickable phrase in the instructions either launches the game
 * box or shows its install guide.
 */
package cn.m4399.single.gift;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.api.GiftCodeValidateListener;
import cn.m4399.single.component.TextWatcherAdapter;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.gamebox.GameBoxGuide;
import cn.m4399.single.gamebox.GameBoxLauncher;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;

/**
 * 礼包码输入框弹窗
 */
public class CodeValidateDialog extends Dialog implements View.OnClickListener, GiftCodeCallback {
    private ImageView clearButton;
    private Button confirmButton;
    private EditText codeInput;

    private Activity activity;
    private ProgressDialog progressDialog;
    private GiftCodeValidateListener listener;
    /**
     * Last code the local test or the server rejected; empty means nothing has been rejected yet.
     */
    private String validatedCode = "";

    public CodeValidateDialog(Activity activity, GiftCodeValidateListener listener) {
        super(activity, ResourceUtils.getStyle("m4399.Theme.Dialog.Base"));
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId("m4399single_gift_check_iv_close")) {
            dismiss();
        } else if (v.getId() == ResourceUtils.getId("m4399single_gift_check_iv_clear")) {
            codeInput.setText("");
        } else if (v.getId() == ResourceUtils.getId("m4399single_id_btn_pay_confirm")) {
            // Disabled to block repeat submissions; it is re-enabled by the callbacks below or by
            // the local failure branch.
            confirmButton.setEnabled(false);
            // Removes the spaces inserted by CodeInputFormatter before the code is checked and
            // sent.
            String input = codeInput.getText().toString().trim().replaceAll(" ", "");
            if (isCodeValid(input)) {
                GiftCodeChecker.check(this, input);
            } else {
                // Stored so that, once the text is edited, the watcher keeps confirm disabled
                // while the input still equals this code.
                validatedCode = input;
                showResponse(false, ResourceUtils.getString("m4399single_gift_fail"), ResourceUtils.getString("m4399single_gift_code_error"));
                confirmButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout("m4399single_gift_check_dialog"));
        // Back and outside taps do not close the dialog; only the close icon or a successful check
        // does.
        setCancelable(false);
        // Runs after setContentView because it looks up the message view in the layout.
        setupInstructions();
        initViews();
    }

    private void initViews() {
        findViewById(ResourceUtils.getId("m4399single_gift_check_iv_close")).setOnClickListener(this);
        codeInput = findViewById(ResourceUtils.getId("m4399single_gift_check_edt_input"));
        clearButton = findViewById(ResourceUtils.getId("m4399single_gift_check_iv_clear"));
        confirmButton = findViewById(ResourceUtils.getId("m4399single_id_btn_pay_confirm"));
        // Added before the watcher below, so on each edit the formatter's listener is called
        // first.
        CodeInputFormatter.attach(codeInput);
        codeInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
                String input = s.toString().trim().replaceAll(" ", "");
                // With no rejected code, any non-empty text enables confirm. After "ABCD1234" was
                // rejected, typing "ABCD 1234" again keeps confirm disabled, while any other
                // non-empty text enables it.
                boolean canPress = TextUtils.isEmpty(validatedCode) ? (s.length() > 0)
                        : ((s.length() > 0) && (!input.equals(validatedCode)));
                confirmButton.setEnabled(canPress);
            }
        });
        clearButton.setOnClickListener(this);
        confirmButton.setText(ResourceUtils.getText("m4399single_gift_check"));
        confirmButton.setOnClickListener(this);
        // Starts disabled until the user types something.
        confirmButton.setEnabled(false);
    }

    private void setupInstructions() {
        String source = ResourceUtils.getString("m4399single_gift_game_box");
        String target = ResourceUtils.getString("m4399single_gift_message_instructions");
        final SpannableString sp = new SpannableString(target);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                if (Checker.isGameCenterInstalled()) {
                    Intent intent = GameBoxLauncher.getLaunchIntent();
                    GameBoxLauncher.launch(activity, intent);
                } else {
                    GameBoxGuide.show(activity);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn in the blue resource color without an underline.
                ds.setColor(ResourceUtils.getColor("m4399single_color_blue_33bdfc"));
                ds.setUnderlineText(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupInstructions();
                    }
                }, 1000);
            }
        };
        // The game box phrase must occur in the instructions string; otherwise start is -1 and
        // setSpan rejects the range.
        int start = target.indexOf(source);
        int end = target.indexOf(source) + source.length();
        sp.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView instructions = findViewById(ResourceUtils.getId("m4399single_gift_check_tv_message"));
        instructions.setText(sp);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        instructions.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void showProgress() {
        // Only one progress dialog is kept, so repeated calls while one is showing do nothing.
        if ((activity != null) && (progressDialog == null)) {
            progressDialog = new ProgressDialog(activity, ResourceUtils.getText("m4399single_gift_processing"));
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onGiftSuccess(String title, String message, String giftCode, String giftMark) {
        Logger.logAtLevel("check gift, onSuccess: [ title=" + title + ", tip=" + message + ","
                + "giftCode" + giftCode + ",key" + giftMark + "]");
        // This dialog is dismissed first; the response dialog uses the activity as its context, so
        // it still shows afterwards.
        dismiss();
        showResponse(true, title, message);
        listener.onValidated(giftCode, giftMark);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onGiftChecked(String title, String message, String giftCode) {
        Logger.logAtLevel("check gift, onSuccess: [ title=" + title + ", tip=" + message + ","
                + "giftCode" + giftCode + "]");
        // Remembers the code the server rejected so confirm stays disabled until the input differs
        // from it.
        validatedCode = giftCode;
        showResponse(false, title, message);
        confirmButton.setEnabled(true);
    }

    private void showResponse(boolean isSuccess, String title, String message) {
        new GiftResponseDialog(activity, isSuccess, title, message).show();
    }

    /**
     * A code passes when its last character equals the first character of DigestUtils.md5 applied
     * to everything before it. Empty input, or an empty digest, fails.
     */
    public boolean isCodeValid(String input) {
        if (!TextUtils.isEmpty(input)) {
            String md5 = DigestUtils.md5(input.substring(0, input.length() - 1));
            if (!TextUtils.isEmpty(md5)) {
                String lastFirstSign = md5.substring(0, 1);
                String inputLastSign = input.substring(input.length() - 1);
                return lastFirstSign.equals(inputLastSign);
            }
        }
        return false;
    }

    /**
     * Translucent, bottom-aligned message with a toast animation; it cannot be cancelled and
     * closes itself two seconds after show.
     */
    private static class GiftResponseDialog extends Dialog {
        private boolean success;
        private String title;
        private String message;

        public GiftResponseDialog(@NonNull Context context, boolean success, String title, String message) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            setCancelable(false);
            Window window = getWindow();
            if (null != window) {
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(android.R.style.Animation_Toast);
            }
            this.success = success;
            this.title = title;
            this.message = message;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(ResourceUtils.getLayout("m4399single_gift_response_dialog"));
            ((ImageView) findViewById(ResourceUtils.getId("m4399single_gift_response_iv"))).setImageResource(
                    success ? ResourceUtils.getDrawable("m4399single_gift_response_success") : ResourceUtils.getDrawable("m4399single_gift_response_fail"));
            ((TextView) findViewById(ResourceUtils.getId("m4399single_gift_response_tv_title"))).setText(title);
            ((TextView) findViewById(ResourceUtils.getId("m4399single_gift_response_tv_message"))).setText(message);
        }

        @Override
        public void show() {
            super.show();
            // new Handler() binds to the calling thread's looper, so show must be called on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 2000);
        }
    }
}
