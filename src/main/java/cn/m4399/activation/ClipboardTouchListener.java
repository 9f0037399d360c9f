/*
 * Touch listener that pastes an edit text's clip text and puts the cursor at its end.
 */
package cn.m4399.activation;

import android.view.MotionEvent;
import android.view.View;

import cn.m4399.activation.view.ClipboardEditText;

public class ClipboardTouchListener implements View.OnTouchListener {
    public final ClipboardEditText editText;

    public ClipboardTouchListener(ClipboardEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch outside only resets the field and is not consumed; any other touch action
        // pastes, resets, and consumes the event.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            editText.reset();
            return false;
        }
        editText.setText(editText.clipText);
        editText.setSelection(editText.clipText.length()); // cursor to the end
        editText.reset();
        return true;
    }
}
