package com.mivorio.dev706653.app1030015;

import android.content.Context;

/**
 * The app's name as the sections put it into shared "listening to" texts.
 */
public final class AppNameHelper {
    private AppNameHelper() {
    }

    /**
     * The string resource of the app's name: the application label the manifest declares.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the resource getAppNameResId gave.
     */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
