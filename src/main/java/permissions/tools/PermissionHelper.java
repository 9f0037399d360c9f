/*
 * Asks the user for the runtime permissions listed in mPermissionModels one at a time, and tells
 * an OnApplyPermissionListener when the round is over. applyPermissions requests the first
 * permission not yet granted and returns at once. The host activity must forward its
 * onRequestPermissionsResult and onActivityResult calls here. Each answer either asks for the next
 * permission, shows an explanation and asks again, sends the user to this app's system settings
 * page, or calls the listener. The Activity given to the constructor is used for every check,
 * request, dialog and settings launch.
 */
package permissions.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionHelper {

    private static final String TAG = "Android__PermissionHelper";
    /**
     * Passed to startActivityForResult for the settings screen so onActivityResult can tell that
     * return apart. It must stay distinct from the four permission request codes, 100 to 103.
     */
    private static final int REQUEST_OPEN_APPLICATION_SETTINGS_CODE = 12345;
    /**
     * Each of these codes belongs to exactly one PermissionModel, and onRequestPermissionsResult
     * acts only on these four values.
     */
    private static final int WRITE_EXTERNAL_STORAGE_CODE = 100;
    private static final int READ_PHONE_STATE_CODE = 101;
    private static final int ACCESS_FINE_LOCATION = 102;
    private static final int CAMERA = 103;
    private Activity mActivity;
    private OnApplyPermissionListener mOnApplyPermissionListener;
    /**
     * The array order is the request order: phone state, storage, location, then camera. Each
     * entry carries a display name, the permission string, the text for the explanation dialog,
     * and its request code.
     */
    private PermissionModel[] mPermissionModels = new PermissionModel[]{
            new PermissionModel("通讯录", Manifest.permission.READ_PHONE_STATE, "游戏需要读取手机信息的权限来标识您的身份", READ_PHONE_STATE_CODE),
            new PermissionModel("存储权限", Manifest.permission.WRITE_EXTERNAL_STORAGE, "需要您允许游戏获得读写存储权限，以方便临时保存一些游戏数据", WRITE_EXTERNAL_STORAGE_CODE),
            new PermissionModel("位置", Manifest.permission.ACCESS_FINE_LOCATION, "游戏需要读取位置权限来确认您的位置", ACCESS_FINE_LOCATION),
            new PermissionModel("相机", Manifest.permission.CAMERA, "游戏需要相机的权限来获取屏幕截图\t", CAMERA),
    };

    public PermissionHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void setOnApplyPermissionListener(OnApplyPermissionListener listener) {
        this.mOnApplyPermissionListener = listener;
    }

    private static class PermissionModel {
        public String name;
        public String permission;
        public String explain;
        public int requestCode;

        public PermissionModel(String name, String permission, String explain, int requestCode) {
            this.name = name;
            this.permission = permission;
            this.explain = explain;
            this.requestCode = requestCode;
        }
    }

    /**
     * Finds the first model whose permission is not granted, requests only that one under its own
     * code, and returns. The answer arrives in onRequestPermissionsResult, which calls back here,
     * so repeated calls walk the array. For example, with phone state and storage already granted,
     * location is requested with code 102. If nothing is missing, the listener is called without
     * any system prompt.
     */
    public void applyPermissions() {
        try {
            for (PermissionModel permissionModel : mPermissionModels) {
                if (ContextCompat.checkSelfPermission(mActivity, permissionModel.permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{permissionModel.permission}, permissionModel.requestCode);
                    return;
                }
            }
            if (mOnApplyPermissionListener != null) {
                mOnApplyPermissionListener.onAfterApplyAllPermission();
            }
        } catch (Throwable e) {
            // Any Throwable from the check or the request is logged and swallowed, so neither a
            // request nor the listener call happens on that path.
            Log.e(TAG, "", e);
        }
    }

    /**
     * Reads only index 0 of the arrays, because applyPermissions always requests a single
     * permission. Other request codes are ignored, so the host can forward every result here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_CODE:
            case READ_PHONE_STATE_CODE:
            case ACCESS_FINE_LOCATION:
            case CAMERA:
                // An interrupted request answers with empty arrays: ask again.
                if (grantResults.length == 0) {
                    // The retry re-runs the whole scan, so the same missing permission is asked
                    // for again.
                    applyPermissions();
                    break;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // True when the user has denied before without choosing not to be asked again.
                    // The code then explains and re-requests; otherwise the system will not
                    // prompt, so the user is sent to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[0])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                .setTitle("权限申请")
                                .setMessage(findPermissionExplain(permissions[0]))
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        applyPermissions();
                                    }
                                });
                        // Not cancelable, so the flow can only continue through the dialog's
                        // button.
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                .setTitle("权限申请")
                                .setMessage("请在打开的窗口的权限中开启" + findPermissionName(permissions[0]) + "权限，以正常使用本游戏")
                                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The return comes back through onActivityResult with code
                                        // 12345, but only if the host forwards it.
                                        openApplicationSettings(REQUEST_OPEN_APPLICATION_SETTINGS_CODE);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining the settings screen ends the round and reports
                                        // to the listener even though a permission is still
                                        // missing.
                                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                } else {
                    // After a grant, either every model is now granted and the round ends, or
                    // applyPermissions requests the next missing one.
                    if (isAllRequestedPermissionGranted()) {
                        if (mOnApplyPermissionListener != null) {
                            mOnApplyPermissionListener.onAfterApplyAllPermission();
                        }
                    } else {
                        applyPermissions();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Used after the user comes back from the settings screen. resultCode and data are ignored;
     * the grant state is read again, and the listener is notified whether or not everything was
     * turned on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_APPLICATION_SETTINGS_CODE:
                if (isAllRequestedPermissionGranted()) {
                    if (mOnApplyPermissionListener != null) {
                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                    }
                } else {
                    mOnApplyPermissionListener.onAfterApplyAllPermission();
                }
                break;
            default:
                break;
        }
    }

    public interface OnApplyPermissionListener {
        void onAfterApplyAllPermission();
    }

    /**
     * Returns false at the first model whose permission is not granted, so true means all four are
     * held.
     */
    public boolean isAllRequestedPermissionGranted() {
        for (PermissionModel permissionModel : mPermissionModels) {
            if (ContextCompat.checkSelfPermission(mActivity, permissionModel.permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the system details page for this package, built from a "package:" URI, for a result.
     * Returns false if building or starting the intent throws, for example when no activity can
     * handle it.
     */
    private boolean openApplicationSettings(int requestCode) {
        boolean isOpenSuc = false;
        try {
            Intent appDetailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mActivity.getPackageName()));
            appDetailsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mActivity.startActivityForResult(appDetailsIntent, requestCode);
            isOpenSuc = true;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            isOpenSuc = false;
        }
        return isOpenSuc;
    }

    /**
     * Linear search by exact permission string that skips null entries; it returns null when no
     * model matches.
     */
    private String findPermissionExplain(String permission) {
        if (mPermissionModels != null) {
            for (PermissionModel permissionModel : mPermissionModels) {
                if (permissionModel != null && permissionModel.permission != null) {
                    if (permissionModel.permission.equals(permission)) {
                        return permissionModel.explain;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findPermissionExplain, but it returns the display name.
     */
    private String findPermissionName(String permission) {
        if (mPermissionModels != null) {
            for (PermissionModel permissionModel : mPermissionModels) {
                if (permissionModel != null && permissionModel.permission != null) {
                    if (permissionModel.permission.equals(permission)) {
                        return permissionModel.name;
                    }
                }
            }
        }
        return null;
    }

}
