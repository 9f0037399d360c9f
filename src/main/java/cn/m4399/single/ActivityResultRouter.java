package cn.m4399.single;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

/**
 * Hands the signed-in user to the game, and routes the results of activities that the SDK starts
 * for a result (the game forwards its results through LoginEntry.onActivityResult).
 */
public class ActivityResultRouter {
    public static final Router router = new Router();
    public static final Handler handler = new Handler();

    public static class Router {
        private ResultCallback<UserModel> listener;

        /**
         * The game's login listener: called with each user that signs in.
         */
        public void setLoginListener(ResultCallback<UserModel> listener) {
            this.listener = listener;
        }

        public void dispatch(UserModel user) {
            if (listener != null) {
                listener.onFinished(new AlResult<>(0, true, "", user));
            }
        }
    }

    public static class Handler {
        /**
         * A game-box sign-in (LoginFragment) hands back a uid and state; other request codes are not
         * the SDK's.
         */
        public void onActivityResult(Activity activity, int requestCode, Intent data) {
            if (requestCode != LoginFragment.REQUEST_GAME_BOX_LOGIN) {
                return;
            }
            DeviceInfo.getInstance().onSignedIn(data == null ? null : data.getStringExtra("uid"),
                    data == null ? null : data.getStringExtra("state"));
        }
    }
}
