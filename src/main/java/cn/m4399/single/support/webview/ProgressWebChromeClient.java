/*
 * Drives the gradient progress bar from the WebView's load progress and reports pages whose title
 * contains one of the configured error titles. AlWebView sets the progress bar and binds the error
 * handler and page url through package methods before loading. The url reported on error is the
 * bound one, which need not be the page that produced the title.
 */
package cn.m4399.single.support.webview;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.component.GradientProgressBar;

/**
 * 处理网页进度的类，加载新的网页时会有进度变化。如果加载比较慢，就会展示进度，提升体验。
 */
public class ProgressWebChromeClient extends WebChromeClient {

    /**
     * Used without a null check in onProgressChanged, so it must be set before the client is
     * installed.
     */
    private GradientProgressBar progressBar;
    private String url;
    private UrlErrorHandler urlErrorHandler;
    /**
     * Loaded from resources on the first title check and then reused.
     */
    private String[] errorTitles;

    public ProgressWebChromeClient(UrlErrorHandler urlErrorHandler, String url) {
        this.urlErrorHandler = urlErrorHandler;
        this.url = url;
    }

    public ProgressWebChromeClient(UrlErrorHandler urlErrorHandler, GradientProgressBar progressBar) {
        // The cast picks the String constructor; a bare null would match both constructors.
        this(urlErrorHandler, (String) null);
        this.progressBar = progressBar;
    }

    private String[] errorTitles() {
        if (errorTitles == null) {
            errorTitles = ResourceUtils.getStringArray("m4399single_support_error_web_titles");
        }
        return errorTitles;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // At 100 the bar is filled and hidden; any lower value shows it again, so each new load
        // brings it back from its first progress event.
        if (newProgress == 100) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Logger.debug("onReceivedTitle: %s, %s", title, url);
        if (urlErrorHandler != null && title != null) {
            for (String errorTitle : errorTitles()) {
                // Substring match that stops at the first hit, so the handler is told once before
                // the page is blanked. A null title or a missing handler skips the check.
                if (title.contains(errorTitle)) {
                    urlErrorHandler.onError(url, title);
                    view.loadUrl("about:blank");
                    break;
                }
            }
        }
    }

    void setGradientProgressBar(GradientProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /** The page that load() opens: its url and handler get the error titles. */
    void bind(UrlErrorHandler urlErrorHandler, String url) {
        this.urlErrorHandler = urlErrorHandler;
        this.url = url;
    }

    /**
     * Android 4.1 以下的文件选择回调，默认不选择文件。
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Completing the callback with null ends the pick with no file, so the page is not left
        // waiting for a result.
        uploadFile.onReceiveValue(null);
    }


}
