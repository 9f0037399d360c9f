/*
 * Opens a web page in a WebView laid over the whole activity window by adding it to the window's
 * decor view. All state lives in static fields, so there is at most one such WebView, and each
 * call removes and destroys the previous one. Links containing "pfugm" are handed to an outside
 * app through ACTION_VIEW, and every other link loads in the same WebView.
 */
package permissions.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class ShowWebView {

    private static final String TAG = "Android__ThirdPay__";

    private static ShowWebView payPtr;

    static android.app.Activity _activity;
    static FrameLayout m_layout;
    static WebView m_webView;


    /**
     * The context must be an Activity, or the cast throws ClassCastException. View work is posted
     * with runOnUiThread, so this can be called from any thread.
     */
    public static void ShowWebPage(Context context, final String webUrl) {
        Log.d(TAG, "ShowWebPage");
        _activity = (Activity)context;
        // These fields are set before the Runnable is posted because the Runnable reads them when
        // it runs.
        m_layout = (FrameLayout) _activity.getWindow().getDecorView();

        _activity.runOnUiThread(new Runnable() {
            public void run() {

                // Only the web view of the last tap is kept.
                if (m_webView != null) {
                    ViewGroup parent = (ViewGroup) m_webView.getParent();
                    if (parent != null) {
                        parent.removeView(m_webView);
                    }
                    // It is detached from its parent first, then destroyed so its resources are
                    // released.
                    m_webView.destroy();
                }
                final WebView webView = new WebView(_activity);
                m_webView = webView;
                WebSettings websetting = webView.getSettings();
                websetting.setJavaScriptEnabled(true);
                websetting.setDefaultTextEncodingName("UTF-8");
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setWebChromeClient(new WebChromeClient());
                webView.loadUrl(webUrl);

                // Alpha 0 makes the WebView fully transparent, and nothing in this class raises it
                // again.
                webView.setAlpha(0);

                // The view wraps its content in both directions inside the decor view.
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                //添加到当前的窗口
                m_layout.addView(webView, lParams);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                        Log.d(TAG, "shouldOverrideUrlLoading--- url = " + url);

                        if (url.contains("pfugm")) { // url中含有pfugm时交给外部应用打开，否则仍在此网页视图中加载
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                _activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.d(TAG, "shouldOverrideUrlLoading--- e = " + e);
                            }

                        } else {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            webView.loadUrl(url, extraHeaders);
                        }
                        // Returning true tells the WebView the app has handled this navigation.
                        // That is why the else branch must call loadUrl itself.
                        return true;
                    }
                });
            }
        });
    }
}
