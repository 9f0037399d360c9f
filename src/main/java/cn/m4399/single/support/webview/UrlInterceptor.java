/*
 * Pairs the keyword a URL is matched on with the handler that receives the matching URL and its
 * WebView.
 */
package cn.m4399.single.support.webview;

import android.webkit.WebView;

/**
 * 拦截包含关键字的 URL，并交给实现者处理。
 */
public interface UrlInterceptor {
    String getKeyword();

    void intercept(WebView view, String url);
}
