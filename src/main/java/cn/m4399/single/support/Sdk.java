/*
 * Holds the process-wide state the support classes read: the application context, data directory,
 * channel id, a lazily created thread pool and an image loader. A Builder collects settings, and
 * init copies them into static fields, starts the shared request queue, sets the logger level and,
 * unless debug is set, registers a crash reporter. The other support classes reach system services
 * through getAppContext, so init must run before them.
 */
package cn.m4399.single.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.single.Bootstrap;
import cn.m4399.single.ReportBuilder;
import cn.m4399.single.Reporter;
import cn.m4399.single.support.network.ImageClient;

import com.android.volley.toolbox.ImageLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The utils of this sdk.
 *
 */
@SuppressWarnings("WeakerAccess, unused")
public class Sdk {

    private static String dataDir;
    private static Context appContext;
    private static String channelId;
    private static ExecutorService executor;

    private static ImageClient imageClient;

    public static void initLogger(String tag, String level) {
        Logger.init(tag, level);
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            // The pool is created on first request and then reused; its size stays fixed for the
            // life of the process.
            executor = Executors.newFixedThreadPool(getThreadCount());
        }
        return executor;
    }

    public static ImageLoader getImageLoader() {
        // Returns null until init has created the client.
        return imageClient;
    }

    public static class Builder {

        Context context;
        String sdkName;
        String dataDir;
        String channel;
        String gameKey;
        boolean debug;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDataDir(String dataDir) {
            this.dataDir = dataDir;
            return this;
        }

        public Builder setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static String getDataDir() {
        return dataDir;
    }

    private static int getThreadCount() {
        // Four threads per core, clamped to between 5 and 12. For example, 1 core gives 4 and is
        // raised to 5, 2 cores give 8, and 4 cores give 16, which is capped at 12.
        int suggestThreadCount = Runtime.getRuntime().availableProcessors() * 4;
        if (suggestThreadCount < 5) {
            return 5;
        } else {
            return Math.min(suggestThreadCount, 12);
        }
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void init(Builder builder) {
        // The application context
        appContext = builder.context;
        dataDir = builder.dataDir;
        channelId = builder.channel;

        // Bootstraps sdk all needed.
        Bootstrap.init(appContext);
        // Image loader
        imageClient = new ImageClient(Bootstrap.getRequestQueue());
        Logger.applyDebugLevel(builder.debug);
        // isDebugMode returns false, so only the builder's flag decides. Reports are kept under
        // the data directory ("/data/x" gives "/data/x/exception") and are tagged with the game
        // key, package, app version and sdk name.
        if (!builder.debug && !Sdk.isDebugMode()) {
            Reporter.init(builder.dataDir + "/exception", "cn.m4399.single",
                    "https://report.example/openapiv2/report-index.html", new ReportBuilder()
                            .key("app_game_key").value(builder.gameKey)
                            .key("app_pkg_name").value(appContext.getPackageName())
                            .key("app_version").value(App.getVersionName())
                            .key("sdk_version").value("2.1.0+48")
                            .key("sdk_name").value(builder.sdkName));
        }
    }

    /**
     * Get application context of this sdk.
     *
     * @return The application's context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static <T extends View> T inflateView(int layoutResId) {
        // With no parent, the inflated root view is returned unattached. The cast to T is
        // unchecked, so a wrong type fails only where the result is used.
        return (T) LayoutInflater.from(appContext).inflate(layoutResId, null);
    }
}
