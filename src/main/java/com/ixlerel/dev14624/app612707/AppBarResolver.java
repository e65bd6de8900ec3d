package com.ixlerel.dev14624.app612707;

import android.content.Context;

/**
 * Screen and theme values the app bar and the grids are laid out by.
 */
public final class AppBarResolver {

    private AppBarResolver() {
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
