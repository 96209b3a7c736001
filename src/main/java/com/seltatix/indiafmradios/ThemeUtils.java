/*
 * Resolves attributes against a context's theme: resource ids, colours, a colour dimmed by the
 * theme's disabled alpha, and widths derived from the configuration's screen width and the display
 * density. Every method reads only the context passed in and keeps no state of its own.
 */
package com.seltatix.indiafmradios;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the controls' tints and the launcher grid.
 */
public class ThemeUtils {
    /**
     * A layout at least this wide (in dp) is wide; its content is laid out for this width.
     */
    private static final int WIDE_LAYOUT_DP = 600;

    /**
     * The resource id an attribute of the context's theme names (a theme or style), 0 if none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true follows references to their final value, so an attribute that points at
        // another attribute still yields a resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        return value.resourceId;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of a themed context, the colour that stands out on its background.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    public static int getSecondaryColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Used when the theme defines no disabledAlpha. With an opaque colour (alpha 255) and 0.5,
        // Math.round(127.5) gives alpha 128; red, green and blue are kept.
        float alpha = 0.5f;

        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            alpha = value.getFloat();

        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour a theme attribute names (a colour or a colour state list's default colour), 0 if
     * none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);

        // The TypedArray goes back to its pool only after the last read.
        a.recycle();
        return color;
    }

    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_LAYOUT_DP;
    }

    /**
     * The width in pixels that content is laid out for: the screen width, at most the wide width.
     */
    public static int getContentWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();
        float density = context.getResources().getDisplayMetrics().density;

        // 411 dp at density 2.625 gives Math.round(1078.875) = 1079 px; an 800 dp screen at
        // density 2 is capped at 600 dp, 1200 px.
        return Math.round(Math.min(config.screenWidthDp, WIDE_LAYOUT_DP) * density);
    }
}
