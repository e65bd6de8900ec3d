/*
 * A RecyclerView that gives up its adapter each time it is detached from a window, so the view
 * stops holding the adapter while it is off screen.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super, and true also removes and recycles the item views currently shown.
        swapAdapter(null, true);
    }
}
