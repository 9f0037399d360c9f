/*
 * Resolves resource ids at run time from a name and a type (layout, style, string or id) in the
 * context's own package, so callers need no compile-time R references.
 */
package permissions.tools;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class CPResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Resources.getIdentifier returns 0 when no resource of that name and type exists, and
        // that 0 reaches the caller unchanged.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
