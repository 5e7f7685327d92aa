package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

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

    /**
     * The resource an attribute of the context's theme points at (for example the toolbar_theme
     * style), or 0 when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme built from the style themeId alone, to read that style's colours.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, the one titles are drawn in; 0xdfffffff when it sets none.
     */
    public static int getTitleColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's accent colour, or fallback when it sets none.
     */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
