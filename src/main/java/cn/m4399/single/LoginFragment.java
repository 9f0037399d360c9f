/*
 * A fragment with no layout that starts the game box's sign-in screen for a result, then closes. A
 * returned result goes to the router's handler. If the page exits without one, onExit reports a
 * failed login, and handed keeps the two paths from both reporting.
 */
package cn.m4399.single;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.m4399.single.basic.DeviceInfo;

/**
 * Sign-in through the game box: asks the box for the player's state and hands its result to
 * ActivityResultRouter.
 */
public class LoginFragment extends BaseFragment {
    public static final int REQUEST_GAME_BOX_LOGIN = 4399;
    static final String ACTION_GAME_BOX_LOGIN = "com.m4399.gamecenter.action.OAUTH";

    private boolean handed;

    @Override
    protected int layoutId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(ACTION_GAME_BOX_LOGIN).setPackage("com.m4399.gamecenter")
                .putExtra("client_id", DeviceInfo.getInstance().getGameConfig().gameClientId)
                .putExtra("KEY_LOGIN_SOURCE", getArguments().getInt("KEY_LOGIN_SOURCE"));
        try {
            startActivityForResult(intent, REQUEST_GAME_BOX_LOGIN);
        } catch (Exception e) {
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId is 0, so the root is an empty FrameLayout built in code.
        rootView = new FrameLayout(inflater.getContext());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before close so that onExit does not also report a failure. Only the request code
        // and data go on; the result code is not passed.
        handed = true;
        ActivityResultRouter.handler.onActivityResult(getActivity(), requestCode, data);
        close();
    }

    @Override
    public void onExit() {
        if (!handed) {
            handed = true;
            // No result came back, so the login is reported as failed with no data.
            DeviceInfo.getInstance().onLoginResult(false, null);
        }
    }
}
