/*
 * Holds an activity and an intent until run() is called, then starts the intent from that
 * activity; the activity is strongly referenced until this object is dropped.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once an interstitial ad has closed or was skipped.
 */
public class StartActivityCallback implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
