/*
 * Filters typed or pasted text by a limit type. Type 2 keeps digits and x, turns x into X and caps
 * the length at 18. Type 1 keeps letters and the middle dot. Any other type keeps no characters.
 */
package cn.m4399.single.component.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that keeps only the characters its limit type allows: 1 a person's name
 * (letters and the middle dot), 2 an ID card number (18 digits, the last may be X).
 */
public class ConstraintEditText extends EditText {
    public ConstraintEditText(Context context) {
        super(context);
    }

    public ConstraintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitType(final int type) {
        InputFilter chars = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // For type 2, pasting "11a0x" keeps "110X": a is dropped and x is uppercased.
                    if (type == 2 && (Character.isDigit(c) || c == 'x' || c == 'X')) {
                        kept.append(Character.toUpperCase(c));
                    } else if (type == 1 && (Character.isLetter(c) || c == '\u00b7')) {
                        kept.append(c);
                    }
                }
                // Returning null accepts the source unchanged, spans included; a changed result,
                // even one that only uppercases x, replaces it.
                return kept.toString().contentEquals(source.subSequence(start, end)) ? null : kept;
            }
        };
        // The character filter runs first, so the length cap counts only the characters that are
        // kept.
        setFilters(type == 2
                ? new InputFilter[]{chars, new InputFilter.LengthFilter(18)}
                : new InputFilter[]{chars});
    }
}
