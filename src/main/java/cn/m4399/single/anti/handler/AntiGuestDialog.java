/*
 * Shows a non-cancelable form where the user types a name and an ID number, built from one
 * RealNameInfo. fillContent fills each view from that info in a fixed order. The commit view stays
 * disabled until both inputs hold text, which afterTextChanged checks after every edit in either
 * field. A tap on it passes the dialog and both strings to AccountLogin.submit, while the close
 * and switch-account views run listeners supplied by the caller. The tip can carry clickable
 * example values that copy themselves to the clipboard, and a legal notice can carry a span that
 * opens a web page.
 */
package cn.m4399.single.anti.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.single.AccountLogin;
import cn.m4399.single.LinkOpener;
import cn.m4399.single.WebOpener;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.widget.ConstraintEditText;
import cn.m4399.single.component.widget.SpaceCompactTextView;
import cn.m4399.single.foreign.ForeignFragment;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.Toaster;

/**
 * The real-name dialog with which the user can input real-name information
 * directly.
 */
class AntiGuestDialog extends AbsDialog implements TextWatcher {
    /**
     * Parsed popup config that supplies every label, hint, link and button shown here; it is set
     * once in the constructor and never replaced.
     */
    private final RealNameInfo info;
    private ConstraintEditText nameEdit;
    private ConstraintEditText idEdit;
    private TextView commitView;
    private View.OnClickListener closeListener;
    private View.OnClickListener switchAccountListener;

    /**
     * The dialog is built on whatever activity DeviceInfo holds right now; the manager checks it
     * with Checker.isActivityAlive before constructing.
     */
    AntiGuestDialog(RealNameInfo info,
            View.OnClickListener closeListener,
            View.OnClickListener switchAccountListener) {
        // The layout is looked up by resource name, and the host activity is read from DeviceInfo
        // once, at construction, so a later activity change there does not move this dialog.
        super(DeviceInfo.getInstance().getActivity(),
                new AbsDialog.DialogParams()
                        .setLayout(ResourceUtils.layout("m4399single_anti_guest_dialog")));
        this.info = info;
        this.closeListener = closeListener;
        this.switchAccountListener = switchAccountListener;
    }

    @Override
    protected void fillContent() {
        // Order matters: bindInputs registers this watcher before commitView exists, which works
        // only because setting hints fires no text change. bindClicks must follow bindCommit
        // because it attaches a listener to commitView.
        bindTexts();
        bindInputs();
        bindCommit();
        bindTip();
        bindDestroyTip();
        bindAccount();
        bindClicks();
    }

    @Override
    protected void setupWindow() {
        // With both flags off, neither a touch outside nor the back key dismisses the dialog, so
        // it closes only when code dismisses it, for example through the caller's listeners.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindAccount() {
        View account = findViewById(ResourceUtils.id("m4399single_anti_guest_ll_account"));
        // INVISIBLE rather than GONE keeps the account row's space in the layout when the switch
        // button is absent or its show flag is false.
        account.setVisibility(info.switchAccountButton != null &&
                info.switchAccountButton.show
                ? View.VISIBLE : View.INVISIBLE);
        account.setOnClickListener(switchAccountListener);
    }

    private void bindCommit() {
        commitView = (TextView) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_tv_commit"));
        // Starts disabled; afterTextChanged enables it only once both fields are non-empty.
        commitView.setEnabled(false);

        final ButtonInfo button = info.button;
        // Removed from layout with GONE when there is no button or its text is empty; a null
        // button also gets empty text.
        commitView.setVisibility(button != null &&
                !TextUtils.isEmpty(button.text) ? View.VISIBLE : View.GONE);
        commitView.setText(button == null ? "" : button.text);
    }

    private void bindInputs() {
        nameEdit = (ConstraintEditText) findViewById(
                ResourceUtils.id("m4399single_anti_guest_edt_name"));
        idEdit = (ConstraintEditText) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_edt_id"));
        nameEdit.addTextChangedListener(this);
        idEdit.addTextChangedListener(this);

        nameEdit.setLimitType(1);
        idEdit.setLimitType(2);

        nameEdit.setHint(info.namePlaceholder);
        idEdit.setHint(info.idcardPlaceholder);
    }

    private void bindTexts() {
        // The account label gets new text only when a switch button exists; otherwise the layout's
        // own text stays.
        if (info.switchAccountButton != null) {
            setViewText(ResourceUtils.id(
                    "m4399single_anti_guest_tv_account"),
                    info.switchAccountButton.text);
        }
        // setTextOrHide can only hide a view, never make it visible, so these views rely on the
        // layout's default visibility.
        setTextOrHide((TextView) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_tv_title")), info.title);
        setTextOrHide((TextView) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_tv_name")), info.labelName);
        setTextOrHide((TextView) findViewById(ResourceUtils.id(
                        "m4399single_anti_guest_tv_id")),
                info.labelIdcard);

        final TextView foreign = (TextView) findViewById(
                ResourceUtils.id("m4399single_anti_guest_tv_foreign"));
        if (info.authLink != null && !TextUtils.isEmpty(info.authLink.text)) {
            setTextOrHide(foreign, info.authLink.text);
        } else {
            foreign.setVisibility(View.GONE);
        }

        final TextView link = (TextView) findViewById(
                ResourceUtils.id("m4399single_anti_guest_tv_link"));
        if (info.link != null && !TextUtils.isEmpty(info.link.text)) {
            setTextOrHide(link, info.link.text);
        } else {
            link.setVisibility(View.GONE);
        }

        // The divider shows only when both links are visible, the container when at least one is.
        // Example: authLink text empty and link text present gives foreign GONE, line GONE,
        // container VISIBLE.
        boolean isShowLine = (foreign.getVisibility() == View.VISIBLE &&
                link.getVisibility() == View.VISIBLE);
        findViewById(ResourceUtils.id("m4399single_anti_guest_view_line"))
                .setVisibility(isShowLine ? View.VISIBLE : View.GONE);
        boolean isShowLL = (foreign.getVisibility() == View.VISIBLE ||
                link.getVisibility() == View.VISIBLE);
        findViewById(ResourceUtils.id("m4399single_anti_guest_ll_link"))
                .setVisibility(isShowLL ? View.VISIBLE : View.GONE);
    }

    private void bindClicks() {
        // setClickListener skips ids that the layout lacks, so binding still completes without one
        // of these views.
        setClickListener(ResourceUtils.id("m4399single_anti_guest_iv_close"), closeListener);
        setClickListener(ResourceUtils.id("m4399single_anti_guest_tv_foreign"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The foreign view can only be tapped while visible, and bindTexts makes
                        // it visible only when authLink is non-null with text.
                        ForeignFragment.open(info.authLink.url, info.authLink.text,
                                null);
                    }
                });
        setClickListener(ResourceUtils.id("m4399single_anti_guest_tv_link"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpener.open(info.link);
                    }
                });
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw field text without trimming; a disabled view takes no clicks, so
                // both strings are non-empty here.
                AccountLogin.submit(
                        AntiGuestDialog.this,
                        nameEdit.getText().toString(),
                        idEdit.getText().toString());
            }
        });
    }

    private void setClickListener(int res, View.OnClickListener l) {
        View view = findViewById(res);
        if (view != null) {
            view.setOnClickListener(l);
        }
    }

    private void bindTip() {
        SpaceCompactTextView tip = (SpaceCompactTextView) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_tv_tip"));

        final String tips = info.tips;
        final String name = info.nameExample;
        final String idcard = info.idcardExample;
        // Hidden when tips is empty; if the name example is empty or not inside tips, the whole
        // tip is plain text.
        tip.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(tips)) {
            if (TextUtils.isEmpty(name) || !tips.contains(name)) {
                tip.setText(tips);
            } else {
                // Splits tips at the first occurrence of the name example. Example: tips "See: A
                // 12" with name "A" gives prefix "See: " and suffix "A 12", and the name span
                // covers suffix indices 0 to 1.
                final String prefix = tips.substring(
                        0, tips.indexOf(name));
                final String content;
                // Outside landscape a line break follows the prefix so the examples start on their
                // own line; this choice is fixed here and reused by every ExampleSpan redraw.
                if (getContext().getResources().getConfiguration()
                        .orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    content = prefix + "\n";
                } else {
                    content = prefix;
                }
                final String suffix = tips.substring(tips.indexOf(name));
                SpannableString string = new SpannableString(suffix);
                spanLink(name, suffix, string, content);
                // The ID example is spanned only if it appears in the suffix; text before the name
                // example never receives a span.
                spanLink(idcard, suffix, string, content);
                // The prefix goes in as plain text and the suffix is appended with its spans, so
                // only the example part is clickable.
                setSpannableText(tip, content, string);
                tip.compact();
            }
        }
    }

    private void bindDestroyTip() {
        SpaceCompactTextView destroy = (SpaceCompactTextView) findViewById(ResourceUtils.id(
                "m4399single_anti_guest_tv_destroy"));

        final RealNameInfo.LawContent law = info.lawContent;
        // Visibility depends only on whether lawContent exists; with empty content the view stays
        // visible but receives no text.
        destroy.setVisibility(law == null ? View.GONE : View.VISIBLE);
        if (law != null) {
            final String content = law.content;
            final String name = law.linkText;
            final String url = law.url;
            if (!TextUtils.isEmpty(content)) {
                // Plain text when the link text does not occur in content; otherwise only its
                // first occurrence gets the click span.
                if (!content.contains(law.linkText)) {
                    destroy.setText(content);
                } else {
                    SpannableString string = new SpannableString(content);
                    if (content.contains(name)) {
                        int namePos = content.indexOf(name);
                        string.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                // Opens the law page URL through WebOpener on the host's activity,
                                // using the law title as the page title.
                                WebOpener.open(getHost().getActivity(), url, law.title);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                                // The same colour and no underline as ExampleSpan, so both kinds
                                // of link look alike.
                                ds.setColor(ResourceUtils.color("m4399single_color_txt_secondary"));
                                ds.setUnderlineText(false);
                            }
                        }, namePos, namePos + name.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    destroy.setText(string);
                }
                destroy.compact();
            }
        }
    }

    /**
     * Spans only the first occurrence of name, with indices taken from text, so text must be the
     * string s was built from. Each span also keeps prefix so a tap can rebuild the full tip.
     */
    private void spanLink(String name, String text,
            SpannableString s, String prefix) {
        if (text.contains(name)) {
            final int namePos = text.indexOf(name);
            final int nameEnd = namePos + name.length();
            s.setSpan(new ExampleSpan(name, s, namePos, nameEnd, prefix),
                    namePos, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Empty or null text hides the view with GONE; otherwise the text is set and visibility is
     * left unchanged.
     */
    private void setTextOrHide(TextView v, CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            v.setVisibility(View.GONE);
        } else {
            v.setText(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so the state is recomputed after any edit; clearing
        // either field disables commit again.
        commitView.setEnabled(nameEdit.getText().length() > 0 &&
                idEdit.getText().length() > 0);
    }

    /**
     * Replaces the text with prefix, then appends the SpannableString as a spanned sequence, which
     * keeps its click spans.
     */
    final void setSpannableText(TextView tv, String prefix,
            SpannableString spannable) {
        tv.setText(prefix);
        tv.append(spannable);
    }

    final void copyToClipboard(String text) {
        // Builds a plain-text clip with an empty label on the application context; nothing happens
        // when the clipboard service is unavailable.
        final ClipData clip = ClipData.newPlainText("", text);
        final ClipboardManager clipboard =
                (ClipboardManager) Sdk.getAppContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * An example in the tip: a tap copies it and redraws the tip.
     */
    private class ExampleSpan extends ClickableSpan {
        /**
         * example is the text copied on tap; spannable and prefix are the pieces needed to rebuild
         * the tip.
         */
        private final String example;
        private final SpannableString spannable;
        private final String prefix;

        ExampleSpan(String example, SpannableString spannable, int start, int end, String prefix) {
            this.example = example;
            this.spannable = spannable;
            this.prefix = prefix;
        }

        @Override
        public void onClick(@NonNull View widget) {
            copyToClipboard(example);
            Toaster.show(ResourceUtils.getString("m4399single_identity_msg_copy_success"));
            // Rewrites the tapped view with the prefix and spannable captured at bind time, so the
            // widget must be the tip view.
            setSpannableText((TextView) widget, prefix, spannable);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ResourceUtils.color("m4399single_color_txt_secondary"));
            ds.setUnderlineText(false);
        }
    }
}
