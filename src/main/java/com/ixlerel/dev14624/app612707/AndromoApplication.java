/*
 * Application subclass that installs multidex before startup and, on creation, counts started
 * activities to report foreground and background transitions to an optional static listener. It
 * caches the application context and resources in static fields, then runs app and ad setup in
 * that order. It configures the rate prompt and writes an install date and a launch counter into
 * the android_rate_pref_file preferences itself.
 */
package com.ixlerel.dev14624.app612707;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
  /**
   * Stays null until onCreate runs, so getAppContext returns null before then.
   */
  private static Context appContext;
  private static Resources resources;
  public static ForegroundListener foregroundListener;

  /**
   * Counts activities started but not yet stopped; only the 0 to 1 and 1 to 0 steps count as
   * foreground changes.
   */
  public int activityCount = 0;

  public interface ForegroundListener {
    void onForegroundChanged(boolean isForeground);
  }

  @SuppressWarnings("unused") public static Context getAppContext() {
    return appContext;
  }

  /**
   * The background branch passes the cached appContext, which is null if this runs before
   * onCreate.
   */
  static void applyForegroundState(boolean isForeground) {
    if (isForeground) {
      AppState.onForeground();
    } else {
      AppState.onBackground(appContext);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed here, before onCreate, so classes in secondary dex files can load during startup.
    MultiDex.install(this);
  }

  @Override public void onCreate() {
    super.onCreate();

    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

      }

      // Example: A starts (count 1, listener gets true), B starts (2, no call), A stops (1), B
      // stops (0, listener gets false); with no listener set the change is dropped and never
      // replayed.
      @Override public void onActivityStarted(Activity activity) {
        activityCount++;
        if (activityCount == 1 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(true);
        }
      }

      @Override public void onActivityResumed(Activity activity) {

      }

      @Override public void onActivityPaused(Activity activity) {

      }

      @Override public void onActivityStopped(Activity activity) {
        activityCount--;
        if (activityCount == 0 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(false);
        }
      }

      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

      }

      @Override public void onActivityDestroyed(Activity activity) {

      }
    });

    // Cached before the setup and ad init calls so static access works from here on.
    resources = getResources();
    appContext = getApplicationContext();

    AppSetup.init();
    AdManager.init(this);

    // configure the rate prompt, then record install date and launch count
    AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(2)
        .setMessage(R.string.rate_popup_text);

    // A stored date of 0 counts as first launch, so the install date is written once and kept on
    // later launches.
    boolean isFirstLaunch = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE)
        .getLong("android_rate_install_date", 0L) == 0L;
    if (isFirstLaunch) {
      SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
      editor.putLong("android_rate_install_date", new Date().getTime());
      editor.apply();
    }
    // Read, add one, write back; for example a stored 4 becomes 5, saved asynchronously by apply.
    int launchTimes = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE)
        .getInt("android_rate_launch_times", 0) + 1;
    SharedPreferences.Editor editor2 = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
    editor2.putInt("android_rate_launch_times", launchTimes);
    editor2.apply();
  }
}
