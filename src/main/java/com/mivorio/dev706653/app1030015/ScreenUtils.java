package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen and theme helpers shared by the screens and layout managers.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width, in pixels, that the layouts' column counts are designed for: the display's
     * shorter side, i.e. its width when held upright.
     */
    public static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns adapt to the width only when the screen is wider than its base width (landscape).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getBaseWidth(context);
    }
}
