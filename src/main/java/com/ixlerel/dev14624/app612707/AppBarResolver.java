/*
 * Static helpers that read screen size and theme values. Theme attributes are resolved either on
 * the context's theme or on a copy of it with an extra style laid over it. Colours fall back to a
 * default when the attribute is missing or is not a colour.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen and theme values the app bar and the grids are laid out by.
 */
public final class AppBarResolver {

    private AppBarResolver() {
    }

    public static boolean isWideScreen(Context context) {
        // Uses the smallest width, so a phone in landscape still counts as narrow; 600dp and up
        // counts as wide.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource id an attribute of the context's theme points at, 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        return ThemeUtils.getAttributeResourceId(context.getTheme(), attr);
    }

    /**
     * The context's theme with the given style laid over it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // A new theme is used so the context's own theme stays unchanged when the style is
        // applied.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force=true lets the style's values replace ones the copied theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    /**
     * The background colour a toolbar in the given theme has: its primary colour.
     */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        return getPrimaryColor(obtainTheme(context, themeResId));
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getContrastingColor(int color) {
        // Weighted brightness from 0 to 255. Pure red gives 0.299*255 ≈ 76 (white text); pure
        // yellow gives (0.299+0.587)*255 ≈ 226 (black text).
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true follows references down to the final value.
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // Only inline colour ints are accepted; a colour state list or other resource reference
        // returns the fallback.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
