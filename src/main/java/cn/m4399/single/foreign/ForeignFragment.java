/*
 * Shows a web page inside an HtmlFragment and adds three hooks to its WebView: a download
 * listener, a JavaScript bridge registered as "android", and a chrome client that sends the page's
 * file-upload requests to a system picker. The picker result returns through onActivityResult,
 * which passes the chosen URIs to the pending callback that matches the request code and platform
 * level. The static open fills the url with uid, access token and device id, stores a finish
 * callback in a static field, and starts the fragment. When the page calls finishActivity through
 * the bridge, the container's exit handler runs, then either reports to that callback or shows the
 * popup.
 */
package cn.m4399.single.foreign;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.single.HtmlFragment;
import cn.m4399.single.PopupController;
import cn.m4399.single.WebDownloader;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Toaster;
import cn.m4399.single.support.webview.ProgressWebChromeClient;

/**
 * Provide api of webview, and deal with task of file type like upload photo.
 */
public class ForeignFragment extends HtmlFragment {
    /**
     * Static, so it is shared by every instance and replaced by each call to open; when it is
     * null, finishing shows the popup instead.
     */
    private static ResultCallback<Void> finishCallback;

    /**
     * Pending upload callback for the openFileChooser path, answered in onActivityResult under
     * request code 2 on pre-Lollipop devices.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending upload callback for onShowFileChooser, answered under request code 100 on Lollipop
     * and later.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void initWebView() {
        super.initWebView();
        webView.setDownloadListener(new WebDownloader());
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.setWebChromeClient(new ProgressWebChromeClient(this, progressBar) {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView fileReqWebView, ValueCallback<Uri[]> callback,
                    FileChooserParams fileChooserParams) {
                // An earlier request still waiting is answered with null first, so the page side
                // of that request is released before the new callback replaces it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                filePathCallback = callback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException ane) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped rather than left waiting.
                    filePathCallback = null;
                    Toaster.show(ResourceUtils.getText("m4399single_error_unknown"));
                    return false;
                }
                return true;
            }

            // Used by older WebViews; like the three-argument overload it ignores any accept type
            // the page asks for and always requests images.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                fileCallback = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 2);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                fileCallback = uploadFile;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), 2);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On Lollipop and later only request code 100 is handled. Below Lollipop, code 2 feeds
        // fileCallback and any other code shows the generic error toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (filePathCallback != null) {
                    // parseResult gives null for a cancelled or empty result, so the page sees no
                    // selection.
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            }
        } else {
            if (requestCode == 2) {
                if (fileCallback != null) {
                    // A cancelled picker or a missing intent yields null, which the page receives
                    // as no file chosen.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                }
            } else {
                Toaster.show(ResourceUtils.getText("m4399single_error_unknown"));
            }
        }
    }

    /**
     * The url must hold three format specifiers in the order uid, token, device. For example
     * "...?uid=%s&t=%s&d=%s" becomes "...?uid=42&t=abc&d=dev1".
     */
    public static void open(String url, String title, ResultCallback<Void> callback) {
        finishCallback = callback;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        UserModel model = deviceInfo.getUser();
        String device = cn.m4399.single.support.DeviceInfo.getDeviceId();
        url = String.format(url, model.uid, model.accessToken, device);

        HtmlFragment.builder()
                .fragment(ForeignFragment.class)
                .url(url)
                .title(title)
                .start(DeviceInfo.getInstance().getActivity());
    }

    /**
     * Methods here are called from page script through the "android" name and run on the WebView's
     * JavaScript thread, not the UI thread.
     */
    public class ForeignJsInterface {
        @JavascriptInterface
        public void finishActivity(String code) {
            // Does nothing if the hosting activity is already gone or finishing.
            if (Checker.isActivityAlive(getActivity())) {
                getContainer().exitHandler().handle(new ResultCallback<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (finishCallback == null) {
                            PopupController.getInstance().update(true, false);
                            PopupController.getInstance().show();
                        } else {
                            finishCallback.onFinished(new AlResult<Void>(AlResult.OK));
                        }
                    }
                });
                // The activity is finished right after the exit handler is handed its callback,
                // without waiting for that callback to run.
                getActivity().finish();
            }
        }
    }
}
