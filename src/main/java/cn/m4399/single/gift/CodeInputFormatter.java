/*
 * Regroups a gift code into blocks of four separated by spaces while it is typed.
 * beforeTextChanged records the old length and space count. onTextChanged copies the new text into
 * the buffer and decides whether to reformat. afterTextChanged removes all spaces, reinserts them,
 * writes the text back, and moves the cursor past any spaces it added. Because setText re-enters
 * all three callbacks, the flag is toggled so the write-back pass does not reformat again.
 */
package cn.m4399.single.gift;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入框输入内容格式化
 */ /* default package*/
class CodeInputFormatter implements TextWatcher {
    /**
     * Caps only the cursor position after formatting, not the length of the text.
     */
    private int maxLength;
    private EditText editText;
    private int spaceCount = 0;
    private int lastLength = 0;
    private boolean formatting = false;
    private StringBuffer buffer = new StringBuffer();

    static void attach(EditText editText) {
        new CodeInputFormatter(editText, 26);
    }

    CodeInputFormatter(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
        editText.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            int selectionStart = editText.getSelectionEnd();
            int usedSpaceCount = 0;
            int index = 0;
            // All spaces are removed first, so pasted or edited text is regrouped from scratch.
            while (index < buffer.length()) {
                if (buffer.charAt(index) == ' ') {
                    buffer.deleteCharAt(index);
                } else {
                    index++;
                }
            }
            // Inserting at 4, 9, 14, 19 and 24 in the growing buffer turns "ABCDEFGHIJ" into "ABCD
            // EFGH IJ". No trailing space is added after an exact block, because the loop stops
            // before reaching that index.
            for (index = 0; index < buffer.length(); index++) {
                if (index == 4 || index == 9 || index == 14 || index == 19 || index == 24) {
                    buffer.insert(index, ' ');
                    usedSpaceCount++;
                }
            }
            // The cursor moves forward by the number of newly added spaces; a drop in space count
            // leaves it where it is.
            if (usedSpaceCount > spaceCount) {
                selectionStart += (usedSpaceCount - spaceCount);
            }
            String str = buffer.toString();
            if (selectionStart > str.length()) {
                selectionStart = str.length();
            } else if (selectionStart < 0) {
                selectionStart = 0;
            }

            editText.setText(str);
            Selection.setSelection(editText.getText(), Math.min(selectionStart, maxLength));
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastLength = s.length();
        if (buffer.length() > 0) {
            buffer.delete(0, buffer.length());
        }
        spaceCount = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                spaceCount++;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int charCount = s.length();
        buffer.append(s.toString());
        // Text of three characters or fewer, or an edit that keeps the length (such as replacing
        // one character), is not reformatted.
        if ((charCount != lastLength) && (charCount > 3)) {
            formatting = !formatting;
        } else {
            formatting = false;
        }
    }
}
