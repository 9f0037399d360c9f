/*
 * Base for the SDK's dialogs, driven by a DialogParams holder of layout, title, button texts,
 * listeners and cancelability. onCreate calls empty hooks that subclasses override to fill their
 * own views. Texts may be strings or string resource ids; text() resolves both. A button is shown
 * with its label and click listener only when its view exists in the layout and it has a listener.
 */
package cn.m4399.single.component.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.ResourceUtils;

/**
 * Base of the SDK's dialogs. onCreate sets the layout from the params, then runs setupWindow,
 * the title, initView, initData and fillContent, and binds the params' buttons last.
 */
public abstract class AbsDialog extends Dialog {
    protected final DialogParams options;
    private final Activity activity;

    public AbsDialog(Activity activity, DialogParams params) {
        // Every dialog uses the base dialog style, whatever its layout.
        super(activity, ResourceUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.activity = activity;
        this.options = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the title and button views
        // would not be found.
        setContentView(options.layout);
        setupWindow();
        CharSequence title = text(options.title);
        // A null title leaves the title view as the layout defines it.
        if (title != null) {
            setDialogTitle(title);
        }
        initView();
        initData();
        fillContent();
        // Buttons are bound after fillContent because subclasses may inflate the button views from
        // stubs there; binding earlier would not find them.
        bindButton(ResourceUtils.id("m4399single_id_tv_positive"), options.positive,
                options.positiveListener, BUTTON_POSITIVE);
        bindButton(ResourceUtils.id("m4399single_id_tv_negative"), options.negative,
                options.negativeListener, BUTTON_NEGATIVE);
    }

    protected void setupWindow() {
        // One option controls both the back key and taps outside the dialog.
        setCancelable(options.cancelable);
        setCanceledOnTouchOutside(options.cancelable);
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void fillContent() {
    }

    protected void setDialogTitle(CharSequence title) {
        TextView view = (TextView) findViewById(ResourceUtils.id("m4399single_id_tv_dialog_title"));
        if (view != null) {
            view.setText(title);
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void setViewText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    protected void setViewText(int id, int resId) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(resId);
        }
    }

    protected void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates the ViewStub with that id once; later calls return the inflated view.
     */
    protected View inflateStub(int stubId) {
        View view = findViewById(stubId);
        return view instanceof ViewStub ? ((ViewStub) view).inflate() : view;
    }

    protected AbsDialog getHost() {
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    protected UserModel currentUser() {
        return DeviceInfo.getInstance().getUser();
    }

    protected DeviceInfo getSession() {
        return DeviceInfo.getInstance();
    }

    private void bindButton(int id, Object label, final OnClickListener listener, final int which) {
        TextView view = (TextView) findViewById(id);
        // With no listener the button is left unlabelled and unbound, even if a label was given.
        if (view == null || listener == null) {
            return;
        }
        view.setText(text(label));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, so it can
                // dismiss the dialog itself.
                listener.onClick(AbsDialog.this, which);
            }
        });
    }

    private CharSequence text(Object value) {
        // An Integer is read as a string resource id; any other value is cast to CharSequence, and
        // null stays null. For example, title(R.string.x) boxes the id, and setTitle("Hi") stores
        // the string.
        return value instanceof Integer ? getContext().getText((Integer) value) : (CharSequence) value;
    }

    /**
     * What a dialog shows: layout, title, buttons and whether it can be cancelled. Texts are
     * strings or string res ids. The left button is the negative one, the right the positive.
     */
    public static class DialogParams {
        /**
         * 0 until set; subclasses such as ConfirmDialog fill in a default layout when it is 0.
         */
        public int layout;
        public boolean cancelable = true;
        Object title;
        Object positive;
        Object negative;
        OnClickListener positiveListener;
        OnClickListener negativeListener;

        public DialogParams layout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogParams setLayout(int layout) {
            return layout(layout);
        }

        public DialogParams cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogParams setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        public DialogParams title(int title) {
            this.title = title;
            return this;
        }

        public DialogParams setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogParams positive(int text, OnClickListener listener) {
            positive = text;
            positiveListener = listener;
            return this;
        }

        public DialogParams setPositiveButton(CharSequence text, OnClickListener listener) {
            positive = text;
            positiveListener = listener;
            return this;
        }

        public DialogParams setRightButton(String text, OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public DialogParams negative(int text, OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        public DialogParams setLeftButton(String text, OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        /**
         * The presence of a button depends on its listener, not its label.
         */
        boolean hasPositive() {
            return positiveListener != null;
        }

        boolean hasNegative() {
            return negativeListener != null;
        }
    }

    /**
     * Adds nothing to DialogParams; either type can be passed where params are expected.
     */
    public static class Options extends DialogParams {
    }
}
