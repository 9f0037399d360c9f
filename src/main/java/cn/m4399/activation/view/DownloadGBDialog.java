/*
 * Loads the given store address in a full-screen WebView inside a dialog. The back button
 * dismisses the dialog, and a progress bar follows page loading. A download the page starts is not
 * handled by the WebView itself: it goes to the system DownloadManager, which saves the file under
 * the public Downloads folder and shows a notification. A toast confirms that the download has
 * started.
 */
package cn.m4399.activation.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.m4399.activation.ActivationChecker.SdkUtils;

/**
 * Full-screen page of the game center's store: the game center is not installed, the player can download it here.
 */
public class DownloadGBDialog extends Dialog {
    public DownloadGBDialog(Activity activity, String gameStoreUrl) {
        super(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        setContentView(SdkUtils.getLayoutResource("m4399single_activation_dialog_download_gb_full"));
        findViewById(SdkUtils.getIdResource("nav_back_img")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final ProgressBar progress = (ProgressBar) findViewById(SdkUtils.getIdResource("m4399single_id_download_progress"));
        WebView webView = (WebView) findViewById(SdkUtils.getIdResource("m4399single_id_download_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar is hidden only at 100, so it appears again when another page starts
                // loading.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long length) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The notification stays visible during the download and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // guessFileName takes the name from the Content-Disposition header, else from the
                // URL, and uses the MIME type for the extension.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disposition, mimeType));
                ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(getContext(), SdkUtils.getResourceId("m4399single_activation_download_start", "string"),
                        Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl(gameStoreUrl);
    }
}
