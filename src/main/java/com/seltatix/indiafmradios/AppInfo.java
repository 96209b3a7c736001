/*
 * Reads the string resource id of the app's label and later turns that id back into text.
 */
package com.seltatix.indiafmradios;

import android.content.Context;

/**
 * The app's name, used in share texts when there is no track text. The activities keep the
 * resource id from getAppNameId and ask getAppName for the text later.
 */
public class AppInfo {

    /**
     * The string resource id of the app's label (the manifest's android:label).
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is not a resource reference.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
