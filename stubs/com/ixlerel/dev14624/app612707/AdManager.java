package com.ixlerel.dev14624.app612707;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's side of an ad network, which is not rebuilt: banners and content ads show
 * nothing, and an interstitial finishes at once so its callback runs straight away.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void init(Context context) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void showContentAd(Activity activity, LinearLayout container) {
    }

    public static void showInterstitial(Activity activity, StartActivityCallback callback) {
        callback.run();
    }

    public static void refresh() {
    }

    public static void resume() {
    }
}
