package cn.m4399.activation;

import android.widget.Toast;

import cn.m4399.activation.utils.support.network.HttpError;
import cn.m4399.activation.utils.support.network.Request;

/**
 * cdkey-check got no answer: tells the player, the activation dialog stays open for another try.
 */
public class CdKeyErrorCallback implements Request.ErrorListener {
    private final SdkContext sdkContext;

    public CdKeyErrorCallback(ActivationChecker.CdKeyCheckListener listener, SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @Override
    public void onError(Request request, HttpError error) {
        Toast.makeText(sdkContext.context, ActivationChecker.SdkUtils.getResourceId(
                "m4399single_activation_check_error", "string"), Toast.LENGTH_SHORT).show();
    }
}
