/*
 * Shows a paste bubble under the field each time it gains focus and the clipboard's first item has
 * text, and removes the bubble when focus leaves. The trimmed clip is kept in the public clipText,
 * and reset is the one place that dismisses the current bubble.
 */
package cn.m4399.activation.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.m4399.activation.ActivationChecker.SdkUtils;
import cn.m4399.activation.ClipboardTouchListener;

/**
 * A key field that offers, in a bubble under it, to paste the text on the clipboard when it gets the focus.
 */
public class ClipboardEditText extends EditText {
    public String clipText = "";
    private PopupWindow pasteBubble;

    public ClipboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showPasteBubble();
        } else {
            reset();
        }
    }

    private void showPasteBubble() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        // coerceToText also turns a URI or intent item into text; an empty clipboard gives null.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(getContext());
        // Without a window token the field is not attached yet, and a PopupWindow anchored to it
        // could not be shown.
        if (TextUtils.isEmpty(text) || getWindowToken() == null) {
            return;
        }
        // The trim means "  ABC123 " is stored as "ABC123".
        clipText = text.toString().trim();
        View bubble = LayoutInflater.from(getContext()).inflate(
                SdkUtils.getLayoutResource("m4399single_activation_view_clipboard"), null);
        // Any earlier bubble is dismissed before the new one takes its place, so at most one is on
        // screen.
        reset();
        pasteBubble = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside the bubble are also passed to the interceptor rather than only
        // dismissing it.
        pasteBubble.setOutsideTouchable(true);
        pasteBubble.setTouchInterceptor(new ClipboardTouchListener(this));
        pasteBubble.showAsDropDown(this);
    }

    public void reset() {
        if (pasteBubble != null) {
            pasteBubble.dismiss();
            pasteBubble = null;
        }
    }
}
