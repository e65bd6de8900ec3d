/*
 * Two theme helpers. One builds a fresh theme for an activity class from its manifest entry,
 * without that activity running. The other resolves a theme attribute to the resource id it refers
 * to.
 */
package com.ixlerel.dev14624.app612707;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme an activity of this app runs in, from its manifest entry (or the app's theme).
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        Resources.Theme theme = context.getResources().newTheme();
        try {
            // getThemeResource falls back to the application's theme when the activity names none;
            // force true lets the style overwrite the new theme's values.
            theme.applyStyle(context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource(), true);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown class name gives a copy of the calling context's theme instead.
            theme.setTo(context.getTheme());
        }
        return theme;
    }

    /**
     * The resource id a theme attribute points at, or 0.
     */
    public static int getAttributeResourceId(Resources.Theme theme, int attrResId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an unset attribute,
        // or a plain value with no resource behind it, gives 0.
        return theme.resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }
}
