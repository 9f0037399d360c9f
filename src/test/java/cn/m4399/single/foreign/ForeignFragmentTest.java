/*
 * Opens ForeignFragment from a URL template and checks three things. The current user's uid must
 * be filled into the entry URL. The page's WebView must keep a chrome client declared in
 * ForeignFragment. The JS interface's finishActivity must report AlResult.OK to the callback and
 * finish the host activity.
 */
package cn.m4399.single.foreign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.m4399.single.CoreTests;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.AlResult;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ForeignFragmentTest {

    @Test
    public void thePageClosesOnFinishActivity() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreTests.startCore(activity, "anti-game");
        // Set after startCore so the template's first %s becomes "7", as the assertion on the
        // entry URL expects.
        DeviceInfo.getInstance().getUser().uid = "7";
        final AtomicReference<AlResult<Void>> closed = new AtomicReference<>();
        ForeignFragment.open("https://m.api.example/openapiv2/realname-foreign.html?uid=%s&token=%s&device=%s",
                "实名", closed::set);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds the started host activity and returns the fragment it shows.
        ForeignFragment page = (ForeignFragment) CoreTests.openPage(intent);
        assertTrue(page.getArguments().getString("HtmlFragment.KEY_ENTRY_URL").contains("uid=7&"));
        // load() keeps the page's own chrome client, the one with the file chooser.
        WebView web = page.getView().findViewById(R.id.m4399single_support_web);
        // getEnclosingClass is ForeignFragment only for a client class declared inside it, not for
        // a plain WebChromeClient.
        assertEquals(ForeignFragment.class, shadowOf(web).getWebChromeClient().getClass().getEnclosingClass());
        // The interface is an inner class tied to this page; calling it directly plays the part of
        // the page's script.
        page.new ForeignJsInterface().finishActivity("0");
        assertEquals(AlResult.OK.getCode(), closed.get().getCode());
        assertTrue(page.getActivity().isFinishing());
    }
}
