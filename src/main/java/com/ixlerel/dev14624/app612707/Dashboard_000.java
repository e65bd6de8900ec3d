/*
 * Shows a dashboard screen whose tile grid, decoration and toolbar are set by fixed values
 * returned to DashboardActivity, and opens the activity behind a tapped tile. The adapter built in
 * createAdapter reports clicks back to this class. The holder-based onItemClick hands the
 * position, stable id and binding to the four-argument overload. That overload maps the position
 * onto the activity_000_classes string array and starts the named class through ActivityLauncher.
 * When transitionsEnabled is set, it first reads the target's app bar layout from its theme and
 * pairs the tile's image and title, the system bar backgrounds and the toolbar with shared-element
 * transition names.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev14624.app612707.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardItemListener {
    
    /**
     * Because this is true, isParentReachable() always returns false and parentChecker.isReachable is
     * never reached.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one helper is built on the first getItemBindingUtils call and then shared by
     * every instance of this activity.
     */
    private static ItemBindingHelperImpl itemBindingUtils;
    /**
     * Consulted only when this dashboard is not the root, and created once for the class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean shouldAnimate = true;
    private boolean shouldReload = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes a launch reuse an instance already in the task and clear the
     * activities above it, rather than stacking a second dashboard.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the view tree depth first and detaches each background drawable's callback, so the
     * drawable stops pointing back at its view; a null view is ignored.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews below, because after removal
            // getChildCount would be zero and the subtree would be skipped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    @NonNull
    protected DashboardAdapter createAdapter() {
        // This activity serves as both the item click listener and the dashboard item listener,
        // and "16:9" is passed as the tile aspect string.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    @NonNull
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    @NonNull
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @NonNull
    public DashboardItemBinding getBinding(@NonNull ViewDataBinding binding) {
        // Class.cast throws ClassCastException if the binding was inflated from any other layout.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    @NonNull
    public String[] getClassNamesArray(@NonNull Context context) {
        // Reads the same array as getParentClassNamesArray, but through the caller's context
        // rather than this activity's resources.
        return context.getResources().getStringArray((R.array.activity_000_classes));
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @NonNull
    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    @NonNull
    public ItemBindingHelper getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingHelperImpl();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    @NonNull
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray((R.array.activity_000_classes));
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() && parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * The position indexes activity_000_classes directly, so the tile order must match that array:
     * position 2 starts the class named by its third entry.
     */
    public void onItemClick(View v, int position, long id, ViewDataBinding binding) {
        Resources resources = getResources();
        final String[] activityTitles = resources.getStringArray((R.array.activity_000_titles));
        final String[] activityClasses = resources.getStringArray((R.array.activity_000_classes));


        // A position outside the class array, such as -1 for a tile being rebound, does nothing.
        if (position >= 0 && position < activityClasses.length) {
            final String activityClass = activityClasses[position];
            final int appBarStyle;

            if (transitionsEnabled) {
                // Resolves the app_bar_layout attribute of the target activity's theme, giving the
                // layout resource that the target uses for its app bar.
                appBarStyle = ThemeUtils.getAttributeResourceId(ThemeUtils.getActivityTheme(this, activityClass),
                        R.attr.app_bar_layout);

                final boolean collapsingAppBarWithImage = appBarStyle == R.layout.collapsing_app_bar_with_image;
                final boolean collapsingAppBarNoImage = appBarStyle == R.layout.collapsing_app_bar_no_image;
                final boolean standardAppBarNoImage = appBarStyle == R.layout.standard_app_bar_no_image;
                // Example: for standard_app_bar_no_image, collapsingAppBar is false and noImage is
                // true, so the image maps to "app_bar_layout" and the title maps to "toolbar".
                final boolean collapsingAppBar = collapsingAppBarWithImage || collapsingAppBarNoImage;
                final boolean noImage = collapsingAppBarNoImage || standardAppBarNoImage;

                final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout sharedLayout = itemBinding.itemRoot;
                ImageView sharedImage = itemBinding.itemImage;
                if (sharedLayout != null) {
                    // The tile's stable id is appended so that each tile gets its own names, for
                    // example "item_root_7" for id 7.
                    android.support.v4.view.ViewCompat.setTransitionName(sharedLayout, "item_root_" + id);
                }
                if (sharedImage != null) {
                    android.support.v4.view.ViewCompat.setTransitionName(sharedImage, "item_image_" + id);
                }

                final View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                final View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> sharedElementList = new ArrayList<>(8);

                if (sharedImage != null) {
                    final String transitionName;
                    // A tile that shows only a solid colour, or a target with no header image, is
                    // matched to the target's app bar instead of its image.
                    if (sharedImage.getDrawable() instanceof ColorDrawable || noImage) {
                        transitionName = "app_bar_layout";
                    } else {
                        transitionName = "activity_image";
                    }
                    sharedElementList.add(Pair.create(sharedImage, transitionName));
                }

                final TextView sharedTitle = itemBinding.itemTitle;
                if (sharedTitle != null) {
                    android.support.v4.view.ViewCompat.setTransitionName(sharedTitle, "item_title_" + id);
                    sharedElementList.add(Pair.create(sharedTitle,
                            collapsingAppBar ? "collapsing_toolbar" : "toolbar"));
                }
                // The framework's status and navigation bar background views are listed under
                // their platform transition names, so the system bars take part in the transition.
                sharedElementList.add(Pair.create(statusBarBackground, "android:status:background"));
                sharedElementList.add(Pair.create(navigationBarBackground, "android:navigation:background"));
                sharedElementList.add(Pair.create(toolbar, "toolbar"));

                sharedElementList.toArray(new Pair[sharedElementList.size()]);
            }

            // The launch runs on both paths, so a tap opens the target whether or not transitions
            // are enabled.
            ActivityLauncher.start(this, activityClasses[position]);

            NavigationState.active = false;
            NavigationState.depth = 0;
        }
    }

    @Override
    public void onItemClick(View v, ItemViewHolder holder) {
        // The adapter position can be RecyclerView.NO_POSITION (-1) while a layout is pending, and
        // the range check in the other overload drops that case.
        final int position = holder.getAdapterPosition();
        final long id = holder.getItemId();
        final ViewDataBinding binding = holder.binding;

        onItemClick(v, position, id, binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
