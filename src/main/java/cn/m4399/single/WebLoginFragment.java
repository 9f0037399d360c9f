/*
 * Shows the sign-in page in an AlWebView built in code, loading the entry URL and title from the
 * arguments. When a loaded URL contains the redirect keyword, its query values are handed to
 * DeviceInfo as the signed-in user and the page closes. handed makes sure that only one result is
 * reported: the redirect's, or a failed login when the page exits first. Load errors only show a
 * toast.
 */
package cn.m4399.single;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.Toaster;
import cn.m4399.single.support.webview.AlWebView;
import cn.m4399.single.support.webview.UrlErrorHandler;
import cn.m4399.single.support.webview.UrlInterceptor;

/**
 * The sign-in web page. The page hands back by loading the redirect URL, whose "uid" and "state"
 * the core turns into the signed-in user; leaving the page without it fails the login.
 */
public class WebLoginFragment extends BaseFragment implements UrlInterceptor, UrlErrorHandler {
    static final String REDIRECT_KEYWORD = "/openapiv2/oauth-redirect.html";

    /**
     * Becomes true once a login result has been reported, so a later exit does not report a second
     * one.
     */
    private boolean handed;

    @Override
    protected int layoutId() {
        // No layout resource is needed because onCreateView builds the view itself.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int title = args.getInt(HtmlFragment.KEY_FRAGMENT_TITLE);
        // A title of 0 means none was given, and the activity title is left unchanged.
        if (title != 0) {
            getActivity().setTitle(title);
        }
        AlWebView webView = new AlWebView(getActivity());
        webView.load(args.getString(HtmlFragment.KEY_ENTRY_URL), this, this);
        rootView = webView;
        return webView;
    }

    @Override
    public String getKeyword() {
        return REDIRECT_KEYWORD;
    }

    @Override
    public void intercept(WebView view, String url) {
        Uri back = Uri.parse(url);
        // Set before close() so that an onExit that follows is not taken as a cancelled login.
        handed = true;
        // A query parameter that is missing from the redirect reaches onSignedIn as null.
        DeviceInfo.getInstance().onSignedIn(back.getQueryParameter("uid"), back.getQueryParameter("state"));
        close();
    }

    @Override
    public void onError(String url, String message) {
        Toaster.show(message);
    }

    @Override
    public void onExit() {
        // Leaving the page before the redirect reports a failed login, once.
        if (!handed) {
            handed = true;
            DeviceInfo.getInstance().onLoginResult(false, null);
        }
    }
}
