/*
 * Starts an endless, even spin of the view, one full turn per second, after the given delay.
 */
package cn.m4399.single.support.component;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Turns a progress indicator round without end.
 */
public class ProgressAnimator {
    public static void start(ImageView indicator, int delayMillis) {
        // The pivot sits at half the view's width and height, so the image turns in place.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setStartOffset(delayMillis);
        indicator.startAnimation(rotate);
    }
}
