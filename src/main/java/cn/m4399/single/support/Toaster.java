/*
 * Shows short toasts from any thread. Off the main thread, show posts itself to the main looper
 * and runs there. show(int) first loads the text from the app context.
 */
package cn.m4399.single.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the application context, shown on the main thread.
 */
public class Toaster {

    public static void show(int resId) {
        show(Sdk.getAppContext().getText(resId));
    }

    public static void show(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Sdk.getAppContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(text);
                }
            });
        }
    }
}
