/*
 * Resolves resources by name at run time. Every lookup goes through identifier, which asks
 * Resources.getIdentifier for the given type in the app's own package, and the typed getters then
 * load the value by that id. Many public methods are aliases that only forward to one of these. A
 * name that does not exist gives id 0: the id getters return that 0, while the value getters pass
 * it to Resources, which throws Resources.NotFoundException.
 */
package cn.m4399.single.support;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the app's resources by name (Resources.getIdentifier), so the sdk needs no R class.
 * Style names are given with dots, as declared, e.g. "m4399.Theme.Dialog.Base".
 */
@SuppressWarnings({"WeakerAccess", "unused", "deprecation"})
public class ResourceUtils {

    private static Context context() {
        return Sdk.getAppContext();
    }

    private static Resources res() {
        return context().getResources();
    }

    // Uses the app context's package name, so names resolve against the host app's merged
    // resources.
    private static int identifier(String name, String type) {
        return res().getIdentifier(name, type, context().getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int stringId(String name) {
        return identifier(name, "string");
    }

    public static int getStringId(String name) {
        return stringId(name);
    }

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int getColorId(String name) {
        return colorId(name);
    }

    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int getDrawable(String name) {
        return drawableId(name);
    }

    public static int getStyle(String name) {
        return identifier(name, "style");
    }

    public static int getStyleId(String name) {
        return getStyle(name);
    }

    public static String string(String name) {
        return res().getString(stringId(name));
    }

    public static String getString(String name) {
        return string(name);
    }

    public static CharSequence text(String name) {
        return res().getText(stringId(name));
    }

    public static CharSequence getText(String name) {
        return text(name);
    }

    // Formats with String.format rules through Resources.getString(id, args): a "%1$d items"
    // string with 3 gives "3 items".
    public static String format(String name, Object... args) {
        return format(stringId(name), args);
    }

    public static String format(int resId, Object... args) {
        return res().getString(resId, args);
    }

    public static String formatString(String name, Object... args) {
        return format(name, args);
    }

    public static int color(String name) {
        return color(colorId(name));
    }

    // Resources.getColor is called without a theme, and the int it returns is a packed ARGB value.
    public static int color(int resId) {
        return res().getColor(resId);
    }

    public static int getColor(String name) {
        return color(name);
    }

    /**
     * Dimension in pixels.
     */
    public static int dimen(String name) {
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a dimension that
        // is not zero.
        return res().getDimensionPixelSize(identifier(name, "dimen"));
    }

    public static int integer(String name) {
        return res().getInteger(identifier(name, "integer"));
    }

    public static String[] getStringArray(String name) {
        return res().getStringArray(identifier(name, "array"));
    }

    // The size comes from the resources' display metrics, which follow the current orientation.
    public static int screenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return res().getDisplayMetrics().heightPixels;
    }
}
