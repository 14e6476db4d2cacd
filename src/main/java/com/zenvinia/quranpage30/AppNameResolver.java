/*
 * Gives the application label's resource id from ApplicationInfo and turns a resource id into its
 * string.
 */
package com.zenvinia.quranpage30;

import android.content.Context;

/** The app's name, used in share texts when a track has nothing to say about itself. */
public class AppNameResolver {
    /** The string resource of the application's label. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than as a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
