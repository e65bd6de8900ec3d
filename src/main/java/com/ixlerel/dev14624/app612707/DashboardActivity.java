/*
 * Base for dashboard screens: subclasses supply the adapter and the layout settings, and onCreate
 * builds a grid from them. The column count comes from the orientation's maximum, each tile's span
 * from getTileSpanSize, and an optional decoration spaces the tiles. The root dashboard may also
 * show a rate dialog, and a banner loads into the content ad layout when the delayed ad load
 * arrives and ads are enabled.
 */
package com.ixlerel.dev14624.app612707;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import hotchemi.android.rate.AppRate;

/**
 * A screen of tiles in a grid described by the layout getters; each tile opens a screen.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected RecyclerView recyclerView;

    @NonNull
    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    /** 1 spaces the tiles getDecorationSize() dp apart. */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    /** True makes each tile span enough columns to be at least getLayoutMinSpanSize() dp wide. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The widest a tile may be in dp, or 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The orientation's maximum is raised to getLayoutMinSpans when lower, e.g. a portrait
        // maximum of 2 with a minimum of 3 gives 3 columns.
        final int spans = Math.max(getLayoutMinSpans(),
                landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(this, spans);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position is ignored, so every tile gets the same span.
                return getTileSpanSize(layoutManager.getSpanCount());
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            // Each tile gets half the gap on every side, so neighbours end up one full gap apart:
            // 8dp at density 2 is 16px, so 8px per side.
            final int half = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());

        if (isRootDashboard()) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * The columns a tile spans: enough to reach the minimum tile width, no more than the maximum.
     */
    int getTileSpanSize(int spanCount) {
        final float density = getResources().getDisplayMetrics().density;
        // Before the first layout the view's width is 0, so the screen width is used instead.
        final float width = recyclerView.getWidth() > 0 ? recyclerView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        final float columnDp = width / density / spanCount;
        // Worked: 1080px at density 3 is 360dp; over 4 columns that is 90dp each, and a 150dp
        // minimum needs ceil(1.67) = 2 columns.
        int span = getLayoutMatchNaturalSpanSize() ? (int) Math.ceil(getLayoutMinSpanSize() / columnDp) : 1;
        if (getLayoutMaxSpanSize() > 0) {
            // The cap rounds down, so a 200dp maximum over 90dp columns allows 2; a maximum
            // narrower than one column gives 0, which the last line lifts to 1.
            span = Math.min(span, (int) (getLayoutMaxSpanSize() / columnDp));
        }
        return Math.max(1, Math.min(spanCount, span));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }
}
