/*
 * Static checks of whether permissions are held, one at a time or for a whole list, with debug
 * logging at each step. hasPermissions delegates to hasPermission and stops at the first
 * permission that is not granted.
 */
package permissions.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PermissionUtil {
    private static final String TAG = "Android__Util__";

    /**
     * 检查权限组是否都有
     */
    public static boolean hasPermissions(Context context, List<String> permissons) {
        Log.d(TAG, "hasPermissions");
        // Starts as false, so an empty list returns false rather than true; a null list throws
        // NullPointerException in the loop.
        Boolean isAllHasPermission = false;
        for (String one_permission : permissons) {
            isAllHasPermission = hasPermission(context, one_permission);
            if (!isAllHasPermission) {
                Log.d(TAG, "hasPermissions   1 --- isAllHasPermission = " + isAllHasPermission);
                return isAllHasPermission;//有一个未授权则返回
            }
        }
        Log.d(TAG, "hasPermissions   2 --- isAllHasPermission = " + isAllHasPermission);
        return isAllHasPermission;
    }

    /**
     * 检查权限是否有
     */
    public static boolean hasPermission(Context context, final String permission) {
        Log.d(TAG, "hasPermission--- permission = " + permission);
        Boolean isSingleHasPermission = false;
        // checkCallingOrSelfPermission also counts a permission held by the process on the other
        // end of a binder call; outside such a call, it checks this app.
        isSingleHasPermission = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;//判读是否授权
        Log.d(TAG, "hasPermission--- isSingleHasPermission = " + isSingleHasPermission);
        return isSingleHasPermission;
    }
}
