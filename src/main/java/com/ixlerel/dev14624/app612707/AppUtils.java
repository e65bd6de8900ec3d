/*
 * Gives the names the screens display: the app's label, either as a string resource or as
 * installed, and a dashboard entry's title by index.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;

/**
 * Names the screens show of the app and of its dashboard entries.
 */
final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the app's label, 0 when the label is no resource.
     */
    static int getAppNameId(Context context) {
        // Reads labelRes from the manifest's application entry.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the id {@link #getAppNameId} gave; for 0 or -1 the label as installed.
     */
    static String getAppName(Context context, int nameId) {
        // 0 and -1 both mean "no resource id", so the label is loaded through the package manager
        // instead.
        if (nameId != 0 && nameId != -1) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The dashboard title of the screen at this index of the dashboard's lists, "" for none.
     */
    static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index outside the array, for example -1 or titles.length, gives "" instead of
        // throwing.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
