/*
 * Drives the WebViewClient that AlWebView installs on its inner WebView (id
 * m4399single_support_web) by calling its callbacks by hand through the shadow, instead of loading
 * real pages. The first test checks that a load error reaches the UrlErrorHandler. It also checks
 * that a URL containing the interceptor's keyword reaches the UrlInterceptor. The second test
 * checks that a view which was released, detached and attached again still wires its client and
 * handler on load. It also checks that an sms link is consumed even when no app can open it.
 */
package cn.m4399.single.support.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlWebViewTest {

    @Test
    public void interceptorGetsItsUrlAndLoadErrorReachesHandler() {
        // Sdk.init gives the SDK a context before AlWebView is built; this test sets no data
        // directory.
        Sdk.init(new Sdk.Builder().setContext(RuntimeEnvironment.getApplication()).setDebug(true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlWebView alWebView = new AlWebView(activity);
        // Callbacks are recorded in arrival order, so index 0 must be the error and index 1 the
        // interception.
        final List<String> seen = new ArrayList<>();
        alWebView.load("https://m.4399api.com/page.html", new UrlErrorHandler() {
            @Override
            public void onError(String url, String message) {
                seen.add("error " + url + " " + message);
            }
        }, new UrlInterceptor() {
            @Override
            public String getKeyword() {
                // "/callback" is contained in the URL passed below, and the interceptor receives
                // the whole URL, query included.
                return "/callback";
            }

            @Override
            public void intercept(WebView view, String url) {
                seen.add("intercept " + url);
            }
        });
        WebView web = alWebView.findViewById(R.id.m4399single_support_web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT",
                "https://m.4399api.com/page.html");
        // true means the client consumed the navigation instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.4399api.com/callback?code=1"));

        assertEquals(2, seen.size());
        // Only the prefix is checked; the rest is the message AlWebView passes on.
        assertTrue(seen.get(0).startsWith("error https://m.4399api.com/page.html "));
        assertEquals("intercept https://m.4399api.com/callback?code=1", seen.get(1));
    }

    @Test
    public void aReleasedViewAttachedAgainLoadsAndAnSmsLinkWithoutAppIsTaken() {
        Sdk.init(new Sdk.Builder().setContext(RuntimeEnvironment.getApplication()).setDebug(true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AlWebView alWebView = new AlWebView(activity);
        root.addView(alWebView);
        // release followed by removing and re-adding the view is the path under test; the error
        // reaching seen below proves that load still wired the client afterwards.
        alWebView.release();
        root.removeView(alWebView);
        root.addView(alWebView);
        final List<String> seen = new ArrayList<>();
        // This load passes only an error handler, with no interceptor.
        alWebView.load("https://m.4399api.com/page.html", new UrlErrorHandler() {
            @Override
            public void onError(String url, String message) {
                seen.add(url);
            }
        });
        WebView web = alWebView.findViewById(R.id.m4399single_support_web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT",
                "https://m.4399api.com/page.html");
        assertEquals(Arrays.asList("https://m.4399api.com/page.html"), seen);

        // With checkActivities(true), starting an intent that nothing resolves throws, so the sms
        // link has no app; shouldOverrideUrlLoading must still return true without letting an
        // exception escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
    }
}
