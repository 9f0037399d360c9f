/*
 * Handles the key-check answer. A parseable body decides between dismissing the dialog and
 * toasting the server's message, and a body that is not JSON toasts a generic error string.
 */
package cn.m4399.activation;

import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.activation.utils.support.network.Request;

/**
 * The answer of cdkey-check: code 100 accepts the key and closes the activation dialog; any other code keeps it
 * open and shows the server's message.
 */
public class CdKeyCheckCallback implements Request.Listener<String> {
    private final DialogInterface dialog;
    private final SdkContext sdkContext;

    public CdKeyCheckCallback(ActivationChecker.CdKeyCheckListener listener, DialogInterface dialog, SdkContext sdkContext) {
        this.dialog = dialog;
        this.sdkContext = sdkContext;
    }

    @Override
    public void onResponse(Request request, Response<String> response) {
        try {
            JSONObject json = new JSONObject(response.body);
            // getInt throws when code is missing or is not a number, and that case reaches the
            // catch below just like a malformed body.
            if (json.getInt("code") == 100) {
                dialog.dismiss();
            } else {
                // optString gives an empty text when message is absent, so the toast can show
                // nothing.
                Toast.makeText(sdkContext.context, json.optString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(sdkContext.context, ActivationChecker.SdkUtils.getResourceId(
                    "m4399single_activation_error", "string"), Toast.LENGTH_SHORT).show();
        }
    }
}
