/*
 * Starts the activity whose class name is given, inside the calling activity's own package.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
