package cn.m4399.single;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test helpers of the core area: main-looper waits, stand-in calls, a started core. */
public final class CoreTests {
    /** Robolectric answers null to queryContentProviders; this gives the app's declared providers. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Providers extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            return Arrays.asList(getInternalMutablePackageInfo(processName).providers);
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GETs a stand-in URL without following redirects; gives the Location or the body. */
    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() / 100 == 3) {
            return c.getHeaderField("Location");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Sdk.init and the core's init against the stand-in's config for gameKey; gives the result. */
    public static AlResult<Void> startCore(Activity activity, String gameKey) throws Exception {
        Sdk.init(new Sdk.Builder().setContext(RuntimeEnvironment.getApplication())
                .setDataDir(activity.getFilesDir().getPath()).setDebug(true));
        final AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        DeviceInfo.getInstance().init(activity, new OperateConfig(gameKey, true), new ResultCallback<Void>() {
            @Override
            public void onFinished(AlResult<Void> r) {
                result.set(r);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** Opens the page of a HostActivity intent and gives the page. */
    public static Fragment openPage(Intent intent) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        return host.getSupportFragmentManager().findFragmentById(R.id.m4399single_component_fl_container);
    }

    /** Signs in on the stand-in's page and hands its redirect to the web login page. */
    public static void signIn(Intent hostIntent, String name) throws Exception {
        WebLoginFragment page = (WebLoginFragment) openPage(hostIntent);
        String entry = page.getArguments().getString("HtmlFragment.KEY_ENTRY_URL");
        page.intercept(null, get(entry + (entry.contains("?") ? "&" : "?") + "name=" + name));
    }
}
