/*
 * Checks PermissionHelper's request sequence, with ShadowActivity recording each
 * requestPermissions call and results fed back by hand. A refusal whose rationale should be shown
 * brings up an AlertDialog, and its positive button asks again. The helper then requests four
 * permissions one at a time and calls the listener once, only after the last is granted.
 */
package permissions.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void refusalShowsRationaleAndGrantingAllCallsListenerOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowActivity shadow = shadowOf(activity);
        // An array, so the anonymous listener can count its calls.
        final int[] calls = {0};
        PermissionHelper helper = new PermissionHelper(activity);
        helper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onAfterApplyAllPermission() {
                calls[0]++;
            }
        });
        // This issues the first request; nothing answers it until onRequestPermissionsResult is
        // called below.
        helper.applyPermissions();

        String phone = Manifest.permission.READ_PHONE_STATE;
        // Marking the phone permission as needing a rationale makes the denial below show the
        // explanation dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        // Code 101 is passed directly here; the loop below reads each code from the recorded
        // request instead.
        helper.onRequestPermissionsResult(101, new String[]{phone}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        assertEquals("游戏需要读取手机信息的权限来标识您的身份", shadowOf(rationale).getMessage().toString());
        // Confirming the rationale asks for the phone permission again, which is what the loop's
        // first round expects.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        for (String permission : new String[]{phone, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            // The listener must stay uncalled until the last permission has been granted.
            assertEquals(0, calls[0]);
            // Granting in the shadow before delivering the result keeps the helper's own
            // permission checks consistent with the result.
            shadowOf(activity.getApplication()).grantPermissions(permission);
            helper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(1, calls[0]);
    }
}
