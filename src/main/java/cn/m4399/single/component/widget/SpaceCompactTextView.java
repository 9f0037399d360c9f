package cn.m4399.single.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for short tips with links: compact() drops the font padding and the extra line
 * spacing and lets its clickable spans take taps.
 */
public class SpaceCompactTextView extends TextView {
    public SpaceCompactTextView(Context context) {
        super(context);
    }

    public SpaceCompactTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void compact() {
        setIncludeFontPadding(false);
        setLineSpacing(0, 1f);
        setHighlightColor(Color.TRANSPARENT);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
