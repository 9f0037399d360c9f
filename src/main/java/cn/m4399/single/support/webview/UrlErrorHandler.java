/*
 * Single-method callback receiving the URL whose load failed and a message about it.
 */
package cn.m4399.single.support.webview;

/**
 * 网页加载出错（网络错误、超时、错误页标题）时的回调。
 */
public interface UrlErrorHandler {
    void onError(String url, String message);
}
