/*
 * Shows the url from its arguments in an AlWebView and sets the title on the host activity.
 * readArguments reads the url and title under the keys Builder.start writes. setupViews wires the
 * web view and starts the load with this page as the error handler. onError swaps the web view for
 * an error panel, inflated from a ViewStub the first time. The web view's navigation button closes
 * the page, and back presses go to the web view first.
 */
package cn.m4399.single;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.single.component.HostActivity;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.component.GradientProgressBar;
import cn.m4399.single.support.webview.AlWebView;
import cn.m4399.single.support.webview.UrlErrorHandler;

/**
 * A page that shows a web page: its url and title come from the arguments. A load error shows
 * the network error view; a tap on it loads the page again.
 */
public class HtmlFragment extends BaseFragment implements UrlErrorHandler {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_FRAGMENT_TITLE = "HtmlFragment.KEY_FRAGMENT_TITLE";

    protected AlWebView webView;
    protected GradientProgressBar progressBar;
    protected String url;
    protected String title;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected int layoutId() {
        return ResourceUtils.layoutId("m4399single_component_html_fragment");
    }

    @Override
    protected boolean readArguments() {
        Bundle args = getArguments();
        url = args.getString(KEY_ENTRY_URL);
        title = args.getString(KEY_FRAGMENT_TITLE);
        // A missing url gives false; the title may be null.
        return url != null;
    }

    @Override
    protected void setupViews() {
        initWebView();
        getActivity().setTitle(title);
        webView.setNavListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        webView.load(url, this);
    }

    protected void initWebView() {
        webView = (AlWebView) findView(ResourceUtils.id("m4399single_id_webview"));
        progressBar = (GradientProgressBar) findView(ResourceUtils.id("m4399single_support_hpb"));
    }

    @Override
    public boolean handleBack() {
        // False before the web view exists; otherwise the web view decides whether it consumed the
        // back press.
        return webView != null && webView.handleBack();
    }

    @Override
    public void onError(String failingUrl, String message) {
        // Once the stub has been inflated, the panel is found by id, so later errors reuse it and
        // its listeners instead of inflating again.
        View error = findView(ResourceUtils.id("m4399single_component_ll_network_error"));
        if (error == null) {
            error = inflateErrorView();
        }
        error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private View inflateErrorView() {
        final View error = ((ViewStub) findView(ResourceUtils.id("m4399single_id_stub_network_error"))).inflate();
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Retries the entry url from the arguments, not the url that failed.
                webView.loadUrl(url);
            }
        });
        setClickListener(ResourceUtils.id("m4399single_component_tv_set_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second link in the panel opens the system wireless settings.
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        return error;
    }

    /**
     * The host of this page, which runs the exit before it closes.
     */
    protected HostActivity getContainer() {
        // The cast fails with ClassCastException if the page sits in any other activity.
        return (HostActivity) getActivity();
    }

    /**
     * Starts HostActivity with a web page.
     */
    public static class Builder {
        private Class<? extends HtmlFragment> fragment = HtmlFragment.class;
        private String url;
        private String title;

        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Both values go in under the keys readArguments reads, along with the chosen fragment
         * class, which is HtmlFragment by default.
         */
        public void start(Context context) {
            HostActivity.with(context)
                    .fragment(fragment)
                    .extra(KEY_ENTRY_URL, url)
                    .extra(KEY_FRAGMENT_TITLE, title)
                    .start();
        }
    }
}
