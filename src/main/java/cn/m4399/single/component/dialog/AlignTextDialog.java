/*
 * Gives subclasses helpers to style and justify long text views. fillContent forwards to
 * bindContent, which subclasses implement and in which they call setupAlignText and setAlignText
 * on their own views. Sizes given in dp are converted to pixels with the screen density.
 */
package cn.m4399.single.component.dialog;

import android.app.Activity;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A dialog whose long texts are justified on both sides.
 */
public abstract class AlignTextDialog extends AbsDialog {

    public AlignTextDialog(Activity activity, DialogParams params) {
        super(activity, params);
    }

    @Override
    protected void fillContent() {
        bindContent();
    }

    protected abstract void bindContent();

    /**
     * Justifies the view's text, with paddingDp on the left and right.
     */
    protected void setupAlignText(int viewId, int paddingDp) {
        TextView view = (TextView) findViewById(viewId);
        int padding = dp(paddingDp);
        // Only the left and right padding change; the top and bottom are kept.
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
        // Justification exists only from Android 8.0 (O); older systems get just the padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    protected void setAlignText(int viewId, String text, int colorRes, int lineSpacingDp, int textSizeSp) {
        TextView view = (TextView) findViewById(viewId);
        view.setTextColor(getContext().getResources().getColor(colorRes));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // The extra spacing is in pixels and the multiplier is 1, so only the added gap changes.
        view.setLineSpacing(dp(lineSpacingDp), 1f);
        view.setText(text);
    }

    private int dp(int value) {
        // Scales by density and truncates; for example, 16 dp at density 2.0 gives 32 px, and 5 dp
        // at 1.5 gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
