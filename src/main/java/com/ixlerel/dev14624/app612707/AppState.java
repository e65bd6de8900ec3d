/*
 * Keeps one static flag saying whether the app is in the foreground, set by onForeground and
 * onBackground.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;

/**
 * Whether the app as a whole is in the foreground.
 */
public final class AppState {
    /**
     * Starts false until onForeground is first called.
     */
    private static boolean foreground;

    private AppState() {
    }

    public static boolean isForeground() {
        return foreground;
    }

    static void onForeground() {
        foreground = true;
    }

    static void onBackground(Context context) {
        foreground = false;
    }
}
