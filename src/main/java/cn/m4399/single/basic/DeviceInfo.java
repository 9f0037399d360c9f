/*
 * Keeps one shared SDK state object: the game's options, the server config, the user session, the
 * device parameters, the current activity and a pending login callback. Initialisation loads the
 * stored user and fetches the config, sending the device JSON as a parameter. Only after that
 * request succeeds does it refresh the session and report to the caller. Sign-in results go from
 * onSignedIn through a session refresh into onLoginResult and then finishLogin, which reports to
 * any pending login callback and dispatches a successful user through the result router.
 */
package cn.m4399.single.basic;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.single.ActivityResultRouter;
import cn.m4399.single.account.OauthUrlProvider;
import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;

/**
 * The SDK core: holds the game's options, the server config, the current user, the device
 * parameters and the current activity.
 */
public class DeviceInfo {
    public static final String SDK_NAME = "SingleOperateSDK";
    static final String CONFIG_URL = "https://m.api.example/openapiv2/config-index.html";

    /**
     * Created eagerly; every caller reaches the same state through getInstance().
     */
    private static final DeviceInfo instance = new DeviceInfo();

    private OperateConfig options;
    private AppConfig appConfig;
    private final UserSession session = new UserSession();
    private final DeviceParams device = new DeviceParams();
    private Activity activity;
    /**
     * Set by setLoginCallback and consumed by finishLogin, which clears it, so each callback set
     * fires for at most one login.
     */
    private ResultCallback<Void> loginCallback;

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Result code 1: the stored user is still signed in; 2: no signed-in user.
     */
    public void init(Activity activity, OperateConfig config, ResultCallback<Void> callback) {
        // The options are stored before the shared init runs, so canInit() turns true even if the
        // config request later fails.
        this.options = config;
        init(activity, callback);
    }

    public void init(Activity activity, final ResultCallback<Void> callback) {
        this.activity = activity;
        // The device parameters are set up and the saved user is loaded before the request,
        // because getDevice() below reads the device JSON for the "device" parameter.
        device.init();
        session.loadUser();
        HttpClient.create().url(CONFIG_URL).param("device", getDevice()).model(AppConfig.class)
                .execute(new ResultCallback<AppConfig>() {
                    @Override
                    public void onFinished(AlResult<AppConfig> result) {
                        // When the config request fails, its error result is passed on and the
                        // session is not refreshed; appConfig keeps its old value, so isInited()
                        // does not change.
                        if (!result.isSuccess()) {
                            callback.onFinished(new AlResult<Void>(result));
                            return;
                        }
                        appConfig = result.getData();
                        session.refreshSession(new ResultCallback<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> refreshed) {
                                // Maps the refresh outcome to code 1 on success or 2 on failure
                                // and keeps the refresh message, so the caller reads the signed-in
                                // state from the code.
                                callback.onFinished(new AlResult<Void>(
                                        refreshed.isSuccess() ? 1 : 2, true, refreshed.getMessage()));
                            }
                        });
                    }
                });
    }

    public boolean isInited() {
        return appConfig != null;
    }

    public boolean canInit() {
        return options != null;
    }

    public OperateConfig getOperateConfig() {
        return options;
    }

    public AppConfig.GameConfig getGameConfig() {
        return appConfig.operateConfig();
    }

    public AppConfig.PayConfig getPayConfig() {
        // Returns null until init has stored a config.
        return appConfig == null ? null : appConfig.payConfigOf();
    }

    public AppConfig.PopWindowConfig getGameBox() {
        return appConfig.popwindowConfig();
    }

    public UserModel getUser() {
        return session.currentUser();
    }

    /**
     * The "device" request parameter: the device and session JSON.
     */
    public String getDevice() {
        return device.toJson();
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLoginCallback(ResultCallback<Void> callback) {
        this.loginCallback = callback;
    }

    /**
     * The uid and state handed back by the sign-in page; refreshing the session with them gives the
     * full user. Without both the login fails.
     */
    public void onSignedIn(String uid, String state) {
        // A null uid, or a null or empty state, ends the login as failed without touching the
        // saved user.
        if (uid == null || TextUtils.isEmpty(state)) {
            onLoginResult(false, null);
            return;
        }
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = state;
        // The partial user is saved first so that the refresh can work from its uid and state; on
        // success, onLoginResult saves the refreshed current user again.
        session.saveUser(user);
        session.refreshSession(new ResultCallback<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                onLoginResult(result.isSuccess(), null);
            }
        });
    }

    public void onLoginResult(boolean success, OauthUrlProvider.OauthUrlModel model) {
        UserModel user = session.currentUser();
        if (success) {
            session.saveUser(user);
        }
        // On failure, finishLogin gets AlResult.BAD and no user, so it skips the dispatch.
        finishLogin(success ? AlResult.OK : AlResult.BAD, success ? user : null);
    }

    /**
     * Reports to the switch-account callback, if any, and hands a signed-in user to the game.
     */
    public void finishLogin(AlResult<Void> result, UserModel user) {
        ResultCallback<Void> callback = loginCallback;
        // The field is cleared before the call, so a callback set from inside the current one is
        // kept for the next login.
        loginCallback = null;
        if (callback != null) {
            callback.onFinished(result);
        }
        if (result.isSuccess()) {
            ActivityResultRouter.router.dispatch(user);
        }
    }
}
