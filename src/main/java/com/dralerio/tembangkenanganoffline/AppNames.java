package com.dralerio.tembangkenanganoffline;

import android.content.Context;

/**
 * The application's name, for share texts that have no track to name.
 */
public final class AppNames {

    private AppNames() {
    }

    public static int getNameResId(Context context) {
        // labelRes is 0 when the label is a plain string rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
