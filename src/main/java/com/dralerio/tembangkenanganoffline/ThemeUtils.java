package com.dralerio.tembangkenanganoffline;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the resource that
        // holds the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** The colour of inactive controls: the given colour at half its opacity. */
    public static int getSecondaryColor(Context context, int color) {
        // Halves the alpha and keeps RGB: 0xFF336699 becomes 0x7F336699. The unsigned shift keeps
        // the sign bit from spreading.
        return (color & 0x00FFFFFF) | ((color >>> 25) << 24);
    }

    /** The colour the theme attribute gives, or -1 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Only inline colour ints pass. An attribute resolving to another type, such as a
        // reference to a colour state list file, gives -1.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }
}
