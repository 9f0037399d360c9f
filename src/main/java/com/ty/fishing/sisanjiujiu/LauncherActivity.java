/*
 * Shows a plain vertical column of three buttons: a recharge of an order for 6, a gift-code dialog
 * that toasts the entered code, and an account switch that toasts the login message. The rest is
 * gated behind a consent dialog. Refusal finishes the activity; agreement starts a
 * PermissionHelper. Only when that helper reports back does startGame fill the activation
 * SdkContext, request the game config and initialise the SDK with GAME_KEY. Recharge outcomes and
 * delivered commodities appear as toasts. Permission results are forwarded to the helper, and
 * activity results go to the helper and to LoginEntry.
 */
package com.ty.fishing.sisanjiujiu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.m4399.activation.ActivationChecker;
import cn.m4399.activation.GameConfigCallback;
import cn.m4399.activation.SdkContext;
import cn.m4399.single.ActivityResultRouter;
import cn.m4399.single.account.LoginEntry;
import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.api.RechargeListener;
import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.gift.CodeValidateDialog;
import cn.m4399.single.initialize.SdkInitializer;
import cn.m4399.single.recharge.RechargeManager;
import permissions.tools.PermissionHelper;
import permissions.tools.TipsDialog;

/**
 * The app's start: the privacy consent, the permissions, the activation check and the SDK's start-up, then the game's
 * buttons that reach the SDK.
 */
public class LauncherActivity extends Activity {
    /**
     * The same key goes into SdkContext for the activation check and into OperateConfig for
     * SdkInitializer.
     */
    private static final String GAME_KEY = "sisanjiujiu-fishing";

    /**
     * Assigned only once the user agrees in the consent dialog.
     */
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // The buttons work as soon as the content view is set, before consent or SDK start-up.
        addButton(buttons, "充值", v -> RechargeManager.instance.recharge(this, new RechargeOrder(6, "60金币", "", false)));
        addButton(buttons, "礼包码", v -> new CodeValidateDialog(this, (giftCode, giftMark) -> toast(giftCode)).show());
        addButton(buttons, "切换账号", v -> LoginEntry.loginWithCallback(result -> toast(result.getMessage())));
        setContentView(buttons);

        // Only agreement continues to the permission step; refusing finishes the activity, so the
        // SDK is never started.
        TipsDialog.showDialog(this, false, agreed -> {
            if (agreed) {
                applyPermissions();
            } else {
                finish();
            }
        });
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void applyPermissions() {
        permissionHelper = new PermissionHelper(this);
        // startGame runs from the helper's listener, so nothing in it starts before the permission
        // step ends.
        permissionHelper.setOnApplyPermissionListener(this::startGame);
        permissionHelper.applyPermissions();
    }

    private void startGame() {
        // Every activation field is filled before requestGameConfig is called, in the same order
        // ActivationCheckerTest uses in its setup; debug stays false here.
        SdkContext sdkContext = SdkContext.Holder.instance;
        sdkContext.context = getApplicationContext();
        sdkContext.activity = this;
        sdkContext.gameKey = GAME_KEY;
        sdkContext.debug = false;
        ActivationChecker.SdkUtils.appContext = getApplicationContext();
        ActivationChecker.SdkUtils.resPackageName = getPackageName();
        ActivationChecker.requestGameConfig(new GameConfigCallback());

        // Set before initialisation; a successful result toasts the account name, any other result
        // toasts its message.
        ActivityResultRouter.router.setLoginListener(result -> toast(result.isSuccess()
                ? result.getData().accountName : result.getMessage()));
        new SdkInitializer().initialize(this, new OperateConfig(GAME_KEY, false), new RechargeListener() {
            @Override
            public void onRechargeFinished(boolean success, String message) {
                toast(message);
            }

            @Override
            public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                if (success) {
                    toast(order.commodity());
                }
                return success;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode, resultCode, data);
        // Activity results go to the helper first and then to LoginEntry, with this activity
        // passed along.
        LoginEntry.onActivityResult(this, requestCode, data);
    }
}
