/*
 * Tests the app's custom views on a simulated 411x731dp xxhdpi screen by running real measure,
 * layout, draw and attach/detach passes, then reads Glide's decode format by reflection. Each test
 * builds its own views or activity. The dashboard test reuses AppStartTest's launch helpers to
 * start the launcher screen.
 */
package com.ixlerel.dev14624.app612707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * NATIVE graphics makes drawing into a Bitmap produce real pixels, which the scrim test reads
 * back. The fixed screen qualifiers give the grid the width its span assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class CustomViewsTest {

    @Test
    public void dashboardGridSpansAndDropsItsAdapterOnDetach() throws Exception {
        // Launches the activity that the launcher intent resolves to, then takes the grid from its
        // recycler view.
        ActivityController<Dashboard_000> controller = AppStartTest.launch(AppStartTest.launcherIntent());
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        // The span count and span sizes asserted below come from the app's
        // ColumnGridLayoutManager, not from a plain GridLayoutManager.
        assertTrue(grid instanceof ColumnGridLayoutManager);
        assertEquals(4, grid.getSpanCount());
        // Tiles at least 180dp wide on a 4-column phone grid take two columns each.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));

        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the recycler from its parent detaches it, and the test expects that detach to
        // clear the adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aspectRatioImageViewKeepsWidthAndFollowsTheImageRatio() {
        // The adjust attribute set to adjustWidth is the mode under test; the width passed in
        // EXACTLY must be kept.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "adjustWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)));
        // With a 160x90 image and an exact width of 320, the height is 320 * 90 / 160 = 180, which
        // is within the AT_MOST cap of 1000.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());

        // A parent id that no ancestor has caps nothing, up to the window's root.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView uncapped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(uncapped);
        // Idling the main looper runs the pending layout pass, so getWidth reads laid-out sizes
        // rather than zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.findViewById(android.R.id.content).getWidth(), uncapped.getWidth());
    }

    @Test
    public void scrimInsetsLayoutPaintsItsScrimOverTheInsets() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.support.design.R.attr.insetForeground, "#ff00ff00").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // Applies a 20px top inset and no others; a true result means the layout consumed the
        // insets.
        assertTrue(layout.fitSystemWindows(new Rect(0, 20, 0, 0)));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Pixel y=10 lies inside the 20px top inset band and is painted with the scrim. Pixel y=50
        // is outside the band, and with no background it stays fully transparent (0).
        assertEquals(Color.GREEN, bitmap.getPixel(50, 10));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void slidingPanelInflatesWithItsDurationAndScrollingTextKeepsItsMarquee() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        // The test only checks that a 500ms animationDuration attribute inflates and leaves the
        // panel visible.
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ScrollingTextView title = new ScrollingTextView(RuntimeEnvironment.getApplication(), null);
        title.clearFocus();
        // ScrollingTextView still reports focus after clearFocus; a TextView's marquee only
        // scrolls while the view is focused or selected.
        assertTrue(title.isFocused());
    }

    @Test
    public void glideStartsWithTheAppsArgb8888Configuration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // No public getter is used, so the private decodeFormat field is read directly; renaming
        // that field in Glide would break this test.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
