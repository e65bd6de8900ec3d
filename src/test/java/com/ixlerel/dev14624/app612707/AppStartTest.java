/*
 * Robolectric tests that boot the application and its launcher activity on a simulated 411x731 dp
 * screen at xxhdpi, with native graphics so that views can be drawn into a bitmap. launch builds
 * the activity named by an intent's component and drains the main looper, launcherIntent asks the
 * package manager for the launch intent, and screenshot renders the decor view to a PNG file. The
 * tests check the rate prompt's stored counters and its dialog, the dashboard's tiles, their 16:9
 * images and the intents they start, the share action, and the foreground flag once the activity
 * stops.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does: the application from the manifest, then the launcher
 * activity. Also the README's start command, which writes the screen to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStartTest {

    /**
     * Loads the activity class named in the intent's component and drives it through setup(),
     * which runs create, start, post-create, resume and visible; the idle then runs whatever
     * start-up posted before the test inspects the screen.
     */
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null if the manifest has no launcher activity, and the tests then fail on
        // getComponent.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out exactly at 1080x1920 px before it is drawn,
        // whatever size the activity had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates the folder on first use.
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
        return file;
    }

    @Test
    public void appStartsToDashboardWithATilePerScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AndromoApplication);
        // The application is expected to have stored an install time and counted one launch in the
        // rate prompt's preference file when it was created, before any activity runs.
        SharedPreferences rate = context.getSharedPreferences("android_rate_pref_file", 0);
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        Intent intent = launcherIntent();
        assertEquals(Dashboard_000.class.getName(), intent.getComponent().getClassName());
        // The explicit type argument fixes T, so get() returns a Dashboard_000.
        Dashboard_000 dashboard = AppStartTest.<Dashboard_000>launch(intent).get();
        assertTrue(AppState.isForeground());
        assertEquals(context.getString(R.string.Dashboard_000_activity_title), dashboard.getTitle().toString());
        assertNotNull(dashboard.toolbar.getMenu().findItem(R.id.share));
        // Share is expected to go through a chooser: the started intent wraps the ACTION_SEND
        // intent in EXTRA_INTENT.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        screenshot(dashboard, "dashboard");
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // One child per title requires every tile to be laid out at once on this screen size; more
        // tiles than fit would fail here.
        assertEquals(titles.length, recycler.getChildCount());
        // Two tiles a row, level and 4dp apart (12px at xxhdpi).
        assertEquals(recycler.getChildAt(0).getTop(), recycler.getChildAt(1).getTop());
        assertEquals(12, recycler.getChildAt(1).getLeft() - recycler.getChildAt(0).getRight());
        for (int i = 0; i < titles.length; i++) {
            View tile = recycler.getChildAt(i);
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.item_title)).getText().toString());
            View image = tile.findViewById(R.id.item_image);
            // A delta of 16 on 16h against 9w lets the height be within 1 px of 9/16 of the width,
            // e.g. a width of 540 allows heights 303 and 304.
            assertEquals(16 * image.getHeight(), 9 * image.getWidth(), 16);
            tile.performClick();
            // getNextStartedActivity removes the intent it returns, so each tile's check sees only
            // its own start.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
        // A tile tapped while it is being rebound has no position, and starts nothing.
        recycler.getAdapter().notifyDataSetChanged();
        recycler.getChildAt(0).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void ratePromptShowsOnceInstallDaysHavePassed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        launch(launcherIntent());
        // The dialog is expected during the launch itself; its text sits in the standard
        // android.R.id.message view.
        assertNotNull(ShadowDialog.getLatestDialog());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.rate_popup_text), message.getText().toString());
    }

    @Test
    public void appGoesToBackgroundWhenItsLastActivityStops() throws Exception {
        ActivityController<Dashboard_000> controller = launch(launcherIntent());
        assertTrue(AppState.isForeground());
        // Pausing and stopping the only activity is expected to be enough to make AppState report
        // the background; destroy is not needed.
        controller.pause().stop();
        assertTrue(!AppState.isForeground());
    }
}
