/*
 * Wraps a WebView in an inflated layout that also holds a gradient progress bar and back and close
 * icons. It wires the WebView to an AlWebViewClient, which handles navigation, interception and
 * timeouts, and to a ProgressWebChromeClient, which handles progress and error titles. load and
 * loadWithHeaders give the page url, error handler and interceptors to both clients before the
 * load starts, so a page that needs error reporting must be opened through them. Detaching from
 * the window calls release, which swaps in plain clients and destroys the custom one. Reattaching
 * builds a fresh AlWebViewClient.
 */
package cn.m4399.single.support.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.component.GradientProgressBar;

import java.util.Map;

public class AlWebView extends RelativeLayout {

    /**
     * Taken from the inflated layout in initWebView; every other method uses it without a null
     * check.
     */
    private WebView webView;
    /**
     * Url and handler from the last load call, kept so that onAttachedToWindow can bind them to
     * the chrome client again after a release.
     */
    private String url;
    private AlWebViewClient webViewClient;
    private ProgressWebChromeClient chromeClient;
    private UrlErrorHandler urlErrorHandler;

    public AlWebView(Context context) {
        super(context);
        initLayout(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    /**
     * Both clients are set up before loadUrl, so callbacks for this page already see the new
     * handler and interceptors. Passing no interceptors stores an empty array, which intercepts
     * nothing.
     */
    public void load(String url, UrlErrorHandler urlErrorHandler, UrlInterceptor... interceptors) {
        this.url = url;
        this.urlErrorHandler = urlErrorHandler;
        webViewClient.setUrlErrorHandler(urlErrorHandler);
        webViewClient.setInterceptors(interceptors);
        chromeClient.bind(urlErrorHandler, url);
        webView.loadUrl(url);
    }

    /**
     * Same client setup as load, then loads with the given extra HTTP request headers.
     */
    public void loadWithHeaders(String url, Map<String, String> headers, UrlErrorHandler urlErrorHandler,
                                UrlInterceptor... interceptors) {
        this.url = url;
        this.urlErrorHandler = urlErrorHandler;
        webViewClient.setUrlErrorHandler(urlErrorHandler);
        webViewClient.setInterceptors(interceptors);
        chromeClient.bind(urlErrorHandler, url);
        webView.loadUrl(url, headers);
    }


    /**
     * Loads without touching the clients, so the handler, interceptors and url bound by the last
     * load or loadWithHeaders stay in force. Error titles are still reported against that earlier
     * url.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Hides both icons; a later setNavListener call makes the close icon visible again.
     */
    public void hideNavButtons() {
        ImageView ivBack = (ImageView) findViewById(ResourceUtils.getId("m4399single_id_iv_nav_back"));
        ivBack.setVisibility(View.GONE);
        ImageView ivClose = (ImageView) findViewById(ResourceUtils.getId("m4399single_id_iv_nav_close"));
        ivClose.setVisibility(View.GONE);
    }

    public void goBack() {
        webView.goBack();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Whether the back icon shows is decided from canGoBack at the moment of this call and is not
     * updated as the user navigates, so call this again after history changes. The back icon runs
     * handleBack, not navListener; the close icon is always made visible and runs navListener.
     */
    public void setNavListener(OnClickListener navListener) {
        ImageView ivBack = (ImageView) findViewById(ResourceUtils.getId("m4399single_id_iv_nav_back"));
        if (webView.canGoBack()) {
            ivBack.setVisibility(View.VISIBLE);
            ivBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBack();
                }
            });
        } else {
            ivBack.setVisibility(View.GONE);
        }
        ImageView ivClose = (ImageView) findViewById(ResourceUtils.getId("m4399single_id_iv_nav_close"));
        ivClose.setVisibility(View.VISIBLE);
        ivClose.setOnClickListener(navListener);
    }

    /**
     * Inflates into this view itself, so the ids looked up later are its children; initWebView
     * must run after inflation.
     */
    private void initLayout(Context context) {
        LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayout("m4399single_support_alwebview"), this);
        initWebView();
    }

    private void initWebView() {
        webView = (WebView) findViewById(ResourceUtils.getId("m4399single_support_web"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of BACK is handled, so the matching ACTION_UP is not
                // consumed. With no history, handleBack returns false and the key is left for the
                // host.
                if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
                    return handleBack();
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        // url and urlErrorHandler are still null during construction, so the chrome client reports
        // nothing until load binds real values. setWebChromeClient also attaches the progress bar.
        setWebChromeClient(new ProgressWebChromeClient(urlErrorHandler, url));
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Pages are always fetched from the network, never from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Before KitKat images start disabled; AlWebViewClient.onPageFinished turns them back on
        // once the page has loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        // 然后在 User-Agent 中，追加渠道信息。
        appendUserAgent(cn.m4399.single.support.Sdk.getChannelId());
    }

    /**
     * 在 UA 末尾追加渠道号，为空时不做处理。
     */
    public void appendUserAgent(String channelId) {
        // The id is appended with no separator, so UA "X/1.0" with channel "42" gives "X/1.042".
        // Calling this twice appends the id twice.
        if (TextUtils.isEmpty(channelId)) {
            return;
        }
        String originUserAgentString = webView.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(originUserAgentString)) {
            originUserAgentString += channelId;
        } else {
            originUserAgentString = channelId;
        }
        webView.getSettings().setUserAgentString(originUserAgentString);
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    /**
     * Returns true only when a history step was taken. Both the key listener and the back icon
     * rely on the false case to leave the event unhandled.
     */
    public boolean handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a release: the web view gets its clients back.
        if (webViewClient == null) {
            // After release, urlErrorHandler is null and the interceptors are gone, so until load
            // is called again the new client neither intercepts nor reports errors. The chrome
            // client is rebound with the kept url and the null handler.
            setWebClient(new AlWebViewClient(getContext(), this));
            chromeClient.bind(urlErrorHandler, url);
            setWebChromeClient(chromeClient);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every detach releases the clients, even a brief one; onAttachedToWindow rebuilds them
        // when the view returns.
        release();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        webView.setDownloadListener(downloadListener);
    }

    /**
     * Stored on the current client only; a client rebuilt after reattachment starts with the
     * default, false.
     */
    public void setShouldIgnoreSslError(boolean ignoreSslError) {
        webViewClient.setIgnoreSslError(ignoreSslError);
    }

    /**
     * The progress bar is handed to the client before the client is installed, because
     * ProgressWebChromeClient.onProgressChanged uses it without a null check.
     */
    public void setWebChromeClient(ProgressWebChromeClient webChromeClient) {
        GradientProgressBar progressBar = (GradientProgressBar) findViewById(ResourceUtils.getId("m4399single_support_hpb"));
        webChromeClient.setGradientProgressBar(progressBar);
        chromeClient = webChromeClient;
        webView.setWebChromeClient(webChromeClient);
    }

    public void setWebClient(AlWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public AlWebViewClient getWebClient() {
        return webViewClient;
    }

    /**
     * Plain clients are installed first, so the WebView stops calling into the client being
     * destroyed. url and chromeClient are kept for reattachment. A second call skips destroy
     * because webViewClient is already null.
     */
    public void release() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.destroy();
        }
        webViewClient = null;
        urlErrorHandler = null;

    }

}
