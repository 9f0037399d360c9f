/*
 * Draws the gradient drawable from the left edge to a width proportional to progress. setProgress
 * clamps the value and asks for a redraw.
 */
package cn.m4399.single.support.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.single.support.ResourceUtils;

/**
 * A thin horizontal bar that fills its gradient from the left, 0 to 100.
 */
public class GradientProgressBar extends View {
    private final Drawable bar;
    private int progress;

    public GradientProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = context.getResources().getDrawable(
                ResourceUtils.drawableId("m4399single_support_component_gradient_hsp_bg"));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width uses integer math, so a 250 px bar at 33 fills 82 px, and zero progress draws
        // an empty rectangle.
        bar.setBounds(0, 0, getWidth() * progress / 100, getHeight());
        bar.draw(canvas);
    }
}
