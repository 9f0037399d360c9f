/*
 * Shows a dialog where the user types a real name and an ID number, with a tip whose phone and
 * service numbers can be tapped to copy them. bindContent sets up the title, both fields, an
 * optional foreign link and then the tip. bindTipView looks up tipView and positiveButton, which
 * updateTip and afterTextChanged rely on. The positive button stays disabled until both fields
 * hold text, and every touch on either field rebuilds the tip through updateTip. Hints and tips
 * switch between two variants based on the current user's idCheckedReal flag.
 */
package cn.m4399.single;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.AlignTextDialog;
import cn.m4399.single.component.widget.ConstraintEditText;
import cn.m4399.single.foreign.ForeignFragment;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Clipboard;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Toaster;

/**
 * Asks the user to input real name and ID card number.
 */
class IdCardInputDialog extends AlignTextDialog implements TextWatcher,
        View.OnTouchListener {
    /**
     * Holds the texts for labels, hints, tips and the foreign link. They are read at bind time and
     * again on each tip rebuild.
     */
    private IdentityDialogData data;
    /**
     * When true, finishing the foreign page also dismisses this dialog.
     */
    private boolean dismissOnFinish;
    private Activity activity;
    private ConstraintEditText nameEdit;
    private ConstraintEditText idEdit;
    private TextView positiveButton;
    private TextView tipView;

    IdCardInputDialog(Activity activity,
                      AbsDialog.DialogParams params,
                      IdentityDialogData data, boolean dismissOnFinish) {
        // The params are given this dialog's layout before they reach the superclass, so every
        // findViewById below resolves against it.
        super(activity, params.layout(ResourceUtils.getLayoutId("m4399single_identity_input_id_card_dialog")));
        this.activity = activity;
        this.data = data;
        this.dismissOnFinish = dismissOnFinish;
    }

    private void bindForeignView() {
        TextView foreignTip = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_tv_foreign"));
        String foreignTipText = data.foreign.text;
        // Without foreign text the link view is removed from layout (GONE), not just hidden.
        if (foreignTipText == null) {
            foreignTip.setVisibility(View.GONE);
        } else {
            foreignTip.setText(foreignTipText);
            foreignTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForeignFragment.open(data.foreign.url, data.foreign.text,
                            dismissOnFinish ? new ResultCallback<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    dismiss();
                                }
                            } : null);
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindIdField() {
        TextView idTitle = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_tv_id"));
        idTitle.setText(data.idLabel);
        idEdit = (ConstraintEditText) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_edt_id"));
        idEdit.setLimitType(2);
        idEdit.setOnTouchListener(this);
        idEdit.addTextChangedListener(this);
        // The hint depends on whether the current user is already real-name checked.
        idEdit.setHint(currentUser().idCheckedReal ? data.idHint.checkedReal : data.idHint.normal);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindNameField() {
        TextView nameTitle = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_tv_name"));
        String nameText;
        // In portrait the label gets two full-width spaces (U+3000) appended, while landscape uses
        // it as is.
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            nameText = data.nameLabel;
        } else {
            nameText = data.nameLabel + "\u3000\u3000";
        }
        nameTitle.setText(nameText);
        nameEdit = (ConstraintEditText) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_edt_name"));
        nameEdit.setLimitType(1);
        nameEdit.setOnTouchListener(this);
        nameEdit.addTextChangedListener(this);
        nameEdit.setHint(currentUser().idCheckedReal ? data.nameHint.checkedReal : data.nameHint.normal);
    }

    private void bindTipView() {
        tipView = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_tv_tip"));
        positiveButton = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_id_tv_positive"));
        // The button starts disabled, and only afterTextChanged enables it, once both fields have
        // text.
        positiveButton.setTextColor(ResourceUtils.getColor("m4399single_color_txt_disabled"));
        positiveButton.setEnabled(false);

        if (currentUser().idCheckedReal) {
            // For a checked user the tip is set as plain text with no copy spans, and INVISIBLE
            // keeps its space when it is empty. A later touch on a field still runs updateTip,
            // which replaces it.
            tipView.setVisibility(data.tip.checkedReal.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            tipView.setText(data.tip.checkedReal);
        } else {
            updateTip();
        }
    }

    private void bindTitle() {
        // Title.
        TextView titleView = (TextView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_tv_title"));
        // The title is parsed as HTML markup.
        titleView.setText(Html.fromHtml(data.title));

        // Desc.
        final ScrollView scrollView = (ScrollView) findViewById(ResourceUtils.getId(
                "m4399single_identity_input_dialog_scroll"));
        // Posting defers the scroll until after the current layout pass, so scrolling to the
        // bottom works on measured content.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        setupAlignText(ResourceUtils.getId("m4399single_identity_input_dialog_atv_content"), 12);
        setAlignText(ResourceUtils.getId("m4399single_identity_input_dialog_atv_content"), data.content,
                ResourceUtils.getColorId("m4399single_color_txt_secondary"), 3, 14);
    }

    private void updateTip() {
        IdentityDialogData.HintInfo tip = data.tip;
        final String phone = tip.phone;
        final String serviceNumber = tip.serviceNumber;
        final String finalTip =
                getSession().getUser().idCheckedReal ? data.tip.checkedReal : data.tip.normal;
        // If the tip, phone or service number is empty, the tip view is hidden (GONE) and nothing
        // else is set up.
        if (TextUtils.isEmpty(finalTip) || TextUtils.isEmpty(phone) ||
                TextUtils.isEmpty(serviceNumber)) {
            tipView.setVisibility(View.GONE);
            return;
        }

        // Contain phone?
        if (finalTip.contains(phone)) {
            // beforePhone is everything before the phone. fromPhone starts at the phone, so the
            // phone span always starts at 0 in fromPhone.
            final String beforePhone = finalTip.substring(0, finalTip.indexOf(phone));
            String fromPhone = finalTip.substring(finalTip.indexOf(phone));
            final SpannableString span = new SpannableString(fromPhone);
            int start, end;
            // Example: tip "Call 123 or 456" with phone "123" and service "456" gives beforePhone
            // "Call " and fromPhone "123 or 456". That yields a phone span at 0..3 and a service
            // span at 7..10.
            start = fromPhone.indexOf(phone);
            end = start + phone.length();
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View v) {
                    // Copy the phone number.
                    Clipboard.copyText(phone);
                    Toaster.show(ResourceUtils.getString("m4399single_identity_msg_copy_success"));
                    // The tip is rebuilt from the same beforePhone and span after copying.
                    appendTip(tipView, beforePhone, span);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Both spans draw in the same grey without underline, overriding the default
                    // link look.
                    ds.setColor(ResourceUtils.getColor("m4399single_color_grey_cccccc"));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = fromPhone.indexOf(serviceNumber);
            end = start + serviceNumber.length();
            // The service number is a span only where it follows the phone.
            if (start >= 0) span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View v) {
                    // Copy the service number.
                    Clipboard.copyText(serviceNumber);
                    Toaster.show(ResourceUtils.getString("m4399single_identity_msg_copy_success"));
                    appendTip(tipView, beforePhone, span);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ResourceUtils.getColor("m4399single_color_grey_cccccc"));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            appendTip(tipView, beforePhone, span);

            // The highlight color tints a span while it is pressed.
            tipView.setHighlightColor(ResourceUtils.getColor("m4399single_account_identity_text_selector"));
            // LinkMovementMethod routes taps to the ClickableSpans; without it the phone and
            // service number would not react to clicks.
            tipView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // A tip without the phone is shown as plain text with no copy targets.
            tipView.setText(finalTip);
        }
    }

    private void appendTip(TextView tipView, String beforePhone, SpannableString span) {
        // Clearing first makes repeated calls replace the tip rather than append to it.
        tipView.setText("");
        // Landscape keeps the lead-in and the numbers on one line, while portrait breaks the line
        // before the phone.
        tipView.append(activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? beforePhone : beforePhone + "\n");
        tipView.append(span);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Only emptiness is checked, so the button enables as soon as both fields hold at least
        // one character.
        positiveButton.setEnabled(nameEdit.getText().length() > 0 &&
                idEdit.getText().length() > 0);
        positiveButton.setTextColor(positiveButton.isEnabled() ?
                ResourceUtils.getColor("m4399_color_primary") :
                ResourceUtils.getColor("m4399single_color_txt_disabled"));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the field still handle the touch normally (focus, cursor) after the
        // tip is rebuilt.
        updateTip();
        return false;
    }

    @Override
    protected void bindContent() {
        bindTitle();
        bindNameField();
        bindIdField();
        bindForeignView();
        bindTipView();
    }
}
