package cn.m4399.single;

import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Toaster;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResponse;

/**
 * Real-name submission of the signed-in user.
 */
public class AccountLogin {
    static final String REAL_NAME_URL = "https://m.api.example/openapiv2/realname-submit.html";

    /**
     * Sends the name and ID number; on success the user is real-name checked, the dialog and the
     * other anti-addiction popups close, and the next heartbeat decides again. Else the server's
     * message shows and the dialog stays.
     */
    public static void submit(final DialogInterface dialog, String name, String idNumber) {
        final UserModel user = DeviceInfo.getInstance().getUser();
        HttpClient.create().url(REAL_NAME_URL)
                .param("uid", user.uid)
                .param("state", user.state)
                .param("realname", name.trim())
                .param("idcard", idNumber.trim())
                .expect(JsonResponse.class)
                .execute(new ResultCallback<JsonResponse>() {
                    @Override
                    public void onFinished(AlResult<JsonResponse> result) {
                        if (result.isSuccess() && result.getCode() == 200) {
                            user.idCheckedReal = true;
                            Toaster.show(ResourceUtils.getString("m4399single_identity_bind_id_success"));
                            dialog.dismiss();
                            PopupController.getInstance().update(true, false);
                        } else {
                            Toaster.show(TextUtils.isEmpty(result.getMessage())
                                    ? ResourceUtils.getString("m4399single_identity_error") : result.getMessage());
                        }
                    }
                });
    }
}
