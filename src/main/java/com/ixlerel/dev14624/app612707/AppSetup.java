/*
 * One-time set-up that installs AndromoApplication's foreground listener, so foreground changes
 * are passed on to applyForegroundState.
 */
package com.ixlerel.dev14624.app612707;

/**
 * App-wide set-up run once from AndromoApplication.onCreate.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static void init() {
        // AppState hears when the app as a whole enters or leaves the foreground.
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                // Runs each time the app as a whole enters or leaves the foreground.
                AndromoApplication.applyForegroundState(isForeground);
            }
        };
    }
}
