/*
 * Holds the current user in memory and mirrors it to LocalStore on save, load and reset.
 * refreshSession renews the login state with the server and either stores the refreshed user or
 * clears the current one. The user field starts null, so loadUser, saveUser or resetUser must run
 * before refreshSession.
 */
package cn.m4399.single.basic;

import cn.m4399.single.ErrorReport;
import cn.m4399.single.LocalStore;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class UserSession {
    private UserModel user;

    UserModel currentUser() {
        return user;
    }

    void resetUser() {
        user = new UserModel();
        LocalStore.remove(UserModel.class);
    }

    void loadUser() {
        this.user = (UserModel) LocalStore.load(UserModel.class);
    }

    void saveUser(UserModel user) {
        this.user = user;
        LocalStore.save(user);
    }

    public void refreshSession(final ResultCallback<Void> callback) {
        // A user who is not logged in gets BAD at once, and no request is sent.
        if (!user.isLogin()) {
            callback.onFinished(AlResult.BAD);
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("device", DeviceInfo.getInstance().getDevice());
        params.put("state", user.state);
        HttpClient.create().url("https://m.api.example/openapiv2/oauth.html")
                .params(params).model(UserModel.class)
                .execute(new ResultCallback<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.isSuccess()) {
                            UserModel refreshedUser = result.getData();
                            // The refreshed model replaces the old one, so the server id is copied
                            // over to keep it.
                            refreshedUser.serverId = user.serverId;
                            user = refreshedUser;
                            LocalStore.save(user);
                        } else {
                            new ErrorReport()
                                    .tag("login.web.request_url")
                                    .params(params).code(result.getCode()).message(result.getMessage())
                                    .send();
                            // On failure the error is reported with the request params, and the
                            // current user is cleared in place.
                            user.clear();
                        }
                        // The callback runs in both branches, with the response wrapped in a new
                        // Void-typed result.
                        callback.onFinished(new AlResult<>(result));
                    }
                });
    }
}
