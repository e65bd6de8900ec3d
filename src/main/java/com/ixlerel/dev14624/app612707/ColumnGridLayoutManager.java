/*
 * Grid layout manager that can raise its span count on wide screens so that columns come out near
 * a target width. On attach it keeps a weak reference to the RecyclerView and computes the span
 * count from the view's width. If the view has no width yet, a one-shot global layout listener
 * repeats the calculation after layout. The spanCount field mirrors every setSpanCount call and is
 * the minimum for each new calculation, so a raised span count becomes the floor for the next one.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Returns minSpanCount unless the view is still referenced, already laid out and on a wide
   * screen. Example: screen 1600, minSpanCount 2, width 1200 gives a target of 800. Span 2 gives
   * 600 (diff 200) and span 3 gives 400 (diff 400), which is larger, so the loop stops and returns
   * 2.
   */
  protected final int calculateSpanCount(int minSpanCount) {

    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return minSpanCount;
    }

    // not laid out yet: recalculate once the width is known
    if (recyclerView.getWidth() == 0) {
      recyclerView
          .getViewTreeObserver()
          .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
      return minSpanCount;
    }

    Context context = recyclerView.getContext();
    if (AppBarResolver.isWideScreen(context)) {
      // pick the span count whose column width is closest to the screen width divided by minSpanCount
      final int containingWidth = recyclerView.getWidth();
      final int targetWidth = AppBarResolver.getScreenWidth(context) / minSpanCount;
      int newSpan = minSpanCount, minDiff = Integer.MAX_VALUE, lastDiff = Integer.MAX_VALUE;
      // Tries at most nine spans, from minSpanCount to minSpanCount + 8, and stops once the
      // difference grows from the previous step.
      for (int i = 0; i < 9; i++) {
        int span = minSpanCount + i;
        int diff = Math.abs(containingWidth / span - targetWidth);
        if (diff < minDiff) {
          minDiff = diff;
          newSpan = span;
        } else if (diff > lastDiff) {
          break;
        }
        lastDiff = diff;
      }
      return newSpan;
    }

    return minSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // With the reference cleared, calculateSpanCount returns its minimum unchanged.
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountLayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // The listener removes itself before recalculating so that it runs only once; before Jelly
        // Bean the removal method has a different name.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      layoutManager.setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
