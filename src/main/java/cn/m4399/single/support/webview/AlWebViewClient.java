/*
 * Handles page events for AlWebView. It matches requested urls against keyword interceptors, turns
 * sms links into an SMS compose intent, and watches each load that is not intercepted with a 30
 * second timeout. It also reports load failures, timeouts and SSL problems. Interception is
 * one-shot: the first match turns it off, and onPageFinished turns it back on. The timeout task
 * and the handler are shared by onPageStarted, onPageFinished, interceptUrl and destroy, and
 * lastUrl tells the task whether the page it watches is still the current one. After destroy the
 * client no longer intercepts or reports errors.
 */
package cn.m4399.single.support.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.single.support.Checker;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;

/**
 * 处理网页加载、URL 拦截与错误提示的 WebViewClient。
 */
public class AlWebViewClient extends WebViewClient {

    /**
     * When true, the confirmation dialog is skipped and WebViewClient's default handling runs,
     * which cancels the load.
     */
    private boolean ignoreSslError;
    private UrlInterceptor[] interceptors;
    private UrlErrorHandler urlErrorHandler;
    /**
     * One task is reused for every page; destroy sets it to null, after which the timeout steps
     * are skipped.
     */
    private LoadTimeoutTask timeoutTask;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private final Handler handler;
    /**
     * Set on every onPageStarted, intercepted or not, so a newer page start makes a pending
     * timeout for an older url do nothing.
     */
    private String lastUrl;
    private AlWebView alWebView;
    private Context context;

    /**
     * Built by AlWebView, which passes itself so that the timeout can stop its loading.
     */
    protected AlWebViewClient(Context context, AlWebView alWebView) {
        this.alWebView = alWebView;
        this.context = context;
        timeoutTask = new LoadTimeoutTask();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 是否允许拦截 URL；拦截一次后关闭，页面加载结束后重新开启
     */
    private volatile boolean interceptEnabled = true;

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("++++++  onPageFinished: %s", url);
        // Re-enables the images that AlWebView turns off before KitKat.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        if (timeoutTask != null) {
            // Clearing the url disarms the timeout without removing it: when the task runs, it
            // sees an empty url and does nothing.
            timeoutTask.url = "";
        }
        view.requestFocus();
        // Interception is allowed again for the next navigation.
        interceptEnabled = true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug(">>>>>>>  onPageStarted : %s", url);
        lastUrl = url;
        // The url is also checked here because a page opened by loadUrl is not passed to
        // shouldOverrideUrlLoading.
        if (!interceptUrl(view, url)) {
            // 未拦截时启动 30 秒的加载超时检测
            if (timeoutTask != null) {
                // Removing first keeps a single pending timeout, so a page that starts 10 s after
                // another still gets a full 30 s from its own start.
                handler.removeCallbacks(timeoutTask);
                timeoutTask.url = url;
                handler.postDelayed(timeoutTask, 30 * 1000L);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            // The checks run in order and stop at the first true. An sms link never reaches the
            // interceptors, and only an unmatched url falls to the default, which returns false
            // and lets the WebView load it.
            result = handleSmsUrl(url) || interceptUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
        } else {
            result = super.shouldOverrideUrlLoading(view, request);
        }
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("*****  shouldOverrideUrlLoading: %s", url);
        return handleSmsUrl(url) || interceptUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    private boolean handleSmsUrl(String url) {
        boolean handleResult = false;
        // startsWith("sms") also matches "smsto:". The number is the text between the first colon
        // and any second one, so "sms:10086" and "smsto:10086" both give "10086". "sms:" alone
        // splits into one part and is not handled.
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String smsNo = url.split(":")[1];
            Intent sms = new Intent(Intent.ACTION_SENDTO);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sms.setData(Uri.parse("smsto:" + smsNo));
            try {
                cn.m4399.single.support.Sdk.getAppContext().startActivity(sms);
            } catch (ActivityNotFoundException e) {
                // No app sends SMS: the link is still taken, the page stays.
            }
            handleResult = true;
        }
        return handleResult;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.debug("======  onReceivedError: %s, %s", description, failingUrl);
        // Failures for .apk urls are not reported, so download links do not replace the page with
        // an error.
        if (failingUrl.endsWith(".apk")) {
            return;
        }
        // A failing url that matches an interceptor goes to that interceptor instead of to the
        // error handler.
        if (interceptUrl(view, failingUrl)) {
            return;
        }
        if (urlErrorHandler != null) {
            // The blank page replaces the failed one before the handler is told; with no handler,
            // the failed page is left as it is.
            view.loadUrl("about:blank");
            urlErrorHandler.onError(failingUrl, errorMessage(description));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Logger.logAtLevel("======  onReceivedHttpError: %s, %s", request.getUrl(), errorResponse.getStatusCode());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
        if (ignoreSslError) {
            super.onReceivedSslError(view, sslErrorHandler, error);
            return;
        }

        // The load waits for the user's choice: the positive button proceeds, while the negative
        // button or cancelling the dialog cancels.
        new AlertDialog.Builder(context)
                .setTitle(ResourceUtils.getStringId("m4399single_support_title_ssl_error"))
                .setMessage(ResourceUtils.getStringId("m4399single_support_ssl_error"))
                .setPositiveButton(ResourceUtils.getStringId("m4399single_action_goon"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sslErrorHandler.proceed();
                                dialogInterface.dismiss();
                            }

                        })
                .setNegativeButton(ResourceUtils.getStringId("m4399single_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sslErrorHandler.cancel();
                                dialogInterface.dismiss();
                            }

                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or a touch outside also answers the SslErrorHandler, so the load is
                        // never left pending.
                        sslErrorHandler.cancel();
                    }
                })
                .create()
                .show();

    }

    void setUrlErrorHandler(UrlErrorHandler urlErrorHandler) {
        this.urlErrorHandler = urlErrorHandler;
    }

    /**
     * The array is stored as given; null entries are skipped by interceptUrl.
     */
    public void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
    }

    void setIgnoreSslError(boolean ignoreSslError) {
        this.ignoreSslError = ignoreSslError;
    }

    /**
     * 拦截某些URL并执行对应的操作
     *
     * @param view 网页
     * @param url  页面请求的URL
     * @return 返回true拦截, 其他返回false表示不拦截。
     */
    private boolean interceptUrl(WebView view, String url) {
        boolean result = false;
        // Interceptors are tried in array order, and the first whose keyword is a substring of the
        // url wins: keyword "pay" matches "a/pay/ok". Stopping the load, cancelling the timeout
        // and disabling interception until onPageFinished keep one match from firing again in
        // onPageStarted or onReceivedError for the same navigation.
        if (interceptEnabled && interceptors != null) {
            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor != null && url.contains(interceptor.getKeyword())) {
                    //关闭webView加载
                    view.stopLoading();
                    interceptor.intercept(view, url);
                    handler.removeCallbacks(timeoutTask);
                    interceptEnabled = false;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private String errorMessage(String description) {
        String error;
        // With no network the description is not read. Otherwise it is upper-cased, so
        // "net::ERR_TIMED_OUT" maps to the timeout text, "net::ERR_INTERNET_DISCONNECTED" to the
        // disconnect text, and anything else, such as "net::ERR_NAME_NOT_RESOLVED", to the generic
        // text.
        if (!Checker.isNetworkAvailable()) {
            error = ResourceUtils.getString("m4399single_support_network_disconnect");
        } else {
            description = description.toUpperCase();
            if (description.contains("INTERNET_DISCONNECTED")) {
                error = ResourceUtils.getString("m4399single_support_network_disconnect");
            } else if (description.contains("TIMED_OUT")) {
                error = ResourceUtils.getString("m4399single_support_network_timeout");
            } else {
                error = ResourceUtils.getString("m4399single_support_network_abnormal");
            }
        }
        return error;
    }

    /**
     * 当网页加载时间超过 30秒 停止加载并给出错误提示
     */
    private class LoadTimeoutTask implements Runnable {

        private String url;

        @Override
        public void run() {
            // Fires only if the watched url is set, is still the last page started, and a handler
            // exists. A finished page clears url, and a newer start changes lastUrl.
            if (!TextUtils.isEmpty(url) && url.equals(lastUrl) && urlErrorHandler != null) {
                alWebView.stopLoading();
                urlErrorHandler.onError(url, ResourceUtils.getString("m4399single_support_network_timeout"));
            }
        }
    }

    void destroy() {
        // Passing null removes every pending callback, including the timeout, before the
        // references are dropped.
        handler.removeCallbacksAndMessages(null);
        interceptors = null;
        urlErrorHandler = null;
        timeoutTask = null;
        alWebView = null;
        context = null;
    }

}
