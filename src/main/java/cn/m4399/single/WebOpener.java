package cn.m4399.single;

import android.app.Activity;

/**
 * Opens a web page of the SDK with its title.
 */
public class WebOpener {
    public static void open(Activity activity, String url, String title) {
        HtmlFragment.builder().url(url).title(title).start(activity);
    }
}
