/*
 * Starts the SDK from a host Activity. It checks the app environment, configures the shared Sdk
 * settings and the recharge listener, and then, only if the native library loaded, asks the
 * DeviceInfo singleton to initialize. The rest of the flow runs in that callback, which reads the
 * game config to decide on a maintenance dialog, behavior monitoring, order delivery, login
 * handling and upgrade checks.
 */
package cn.m4399.single.initialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.single.ActivityResultRouter;
import cn.m4399.single.account.LoginEntry;
import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.api.RechargeListener;
import cn.m4399.single.basic.AppConfig;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.recharge.RechargeManager;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.upgrade.UpgradeChecker;

import java.io.File;

public class SdkInitializer {
    /**
     * Set once by the static block; initialize stops before the core steps when it is false.
     */
    private static boolean libLoaded = false;

    static {
        // Runs when the class is first loaded, so the logger is ready before the native library
        // loads. A load failure is caught and only leaves libLoaded false.
        Sdk.initLogger(DeviceInfo.SDK_NAME, "release");
        try {
            System.loadLibrary("4399Single");
            libLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * EnvChecker may throw ExceptionInInitializerError before anything is set up. The recharge
     * listener is registered even when the native library is missing.
     */
    public void initialize(
            final Activity activity, OperateConfig config, RechargeListener listener
    ) {
        // ---- check ----
        new EnvChecker().check(activity, config.debuggable());
        // ---- init sdk ----
        Sdk.init(new Sdk.Builder()
                .setSdkName(DeviceInfo.SDK_NAME)
                .setContext(activity.getApplicationContext())
                .setGameKey(config.gameKey())
                .setDataDir(buildSavePath(activity))
                .setChannel(buildUserAgent(activity))
                .setDebug(config.debuggable()));

        RechargeManager.instance.setListener(listener);
        // ---- Init core ----
        if (!libLoaded) {
            Logger.errorObject("JNI load failed, abort the following initialization flow");
            return;
        }

        final DeviceInfo sdk = sdkCore();
        sdk.init(activity, config, new ResultCallback<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // Any failure ends the flow here without further action; none of the later steps
                // run.
                if (!result.isSuccess()) {
                    return;
                }

                AppConfig.GameConfig deploy = sdk.getGameConfig();
                boolean block =
                        showMtDialog(activity, deploy);

                // A non-cancelable maintenance dialog stops the monitoring, delivery, login and
                // upgrade steps for this launch.
                if (block) {
                    return;
                }

                // ---- Behaviors ----
                new BehaviorMonitor().start(deploy.heartbeatInterval, deploy.watcherInterval);
                RechargeManager.instance.setupDeliverer();

                // Code 1 hands the current user to the activity result router. Code 2 opens login
                // only when the config enables singleLogin. Any other code skips both.
                int code = result.getCode();
                if (code == 1) {
                    ActivityResultRouter.router.dispatch(sdk.getUser());
                } else if (code == 2 && deploy.singleLogin) {
                    LoginEntry.login(activity);
                }

                if (deploy.autoUpdate) {
                    UpgradeChecker.check();
                }
            }
        });
    }

    /**
     * Uses <files dir>/<SDK_NAME> and creates it if needed; if mkdir fails, it falls back to the
     * files dir itself.
     */
    private String buildSavePath(Context context) {
        String dir = context.getFilesDir().getAbsolutePath();
        String path = dir + File.separator + DeviceInfo.SDK_NAME;
        File root = new File(path);
        boolean ready = root.exists() || root.mkdir();
        return ready ? path : dir;
    }

    /**
     * Passed to Sdk as the channel string. It appends " Environment:Test" when the default shared
     * preferences hold key_server_env = true.
     */
    private String buildUserAgent(Activity activity) {
        String bit = "sampleandroid SampleOperateSDK";
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean test = store.getBoolean("key_server_env", false);

        return test ?
                bit + " Environment:Test" :
                bit;
    }

    /**
     * Shows the maintenance dialog with the configured layout, title and content whenever
     * mtEnabled is set, whether or not it blocks.
     */
    private boolean showMtDialog(Activity activity, AppConfig.GameConfig config) {
        boolean mtEnabled = config.mtEnabled;
        boolean cancelable = config.mtCancelable;
        if (mtEnabled) {
            AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                    .setLayout(ResourceUtils.layoutId("m4399single_initialize_sdk_mt"))
                    .setTitle(config.mtTitle)
                    .setCancelable(config.mtCancelable);
            new SdkMtDialog(activity, params, config.mtContent).show();
        }
        // Block the following flow only when MT is on and not cancelable.
        return mtEnabled && !cancelable;
    }

    private DeviceInfo sdkCore() {
        return DeviceInfo.getInstance();
    }
}
