/*
 * Adds spacing and drawable dividers between the items of a linear RecyclerView, in either
 * orientation. getItemOffsets reserves the space and onDraw paints the divider into it, and both
 * ask isDividerAllowed for each child. A view holder can take part in that choice by implementing
 * DividerAware. The divider drawable and spacing sizes are fixed in the constructor and shared by
 * both passes.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Comes from the listDivider attribute; its intrinsic height or width sets both the reserved
     * gap and the drawn thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Set true in the constructor, so adapter position 0 counts as a header and the leading edge
     * spacing goes to position 1 instead.
     */
    private boolean hasHeader;
    /**
     * Both start at the material_padding dimension; dividerPadding is added before each divided
     * item and edgeSpacing only before the first item or after the last.
     */
    private int dividerPadding;
    private int edgeSpacing;
    private boolean dividerByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attr, int orientation) {
        int[] attrsArray = new int[] { android.R.attr.listDivider };
        TypedArray a = context.obtainStyledAttributes(attr, attrsArray);
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted; any other value throws before
        // the remaining fields are set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    /**
     * A view holder that implements DividerAware decides for its own item; any other holder gets
     * dividerByDefault.
     */
    private boolean isDividerAllowed(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerAware) {
            return ((DividerAware) viewHolder).hasDivider();
        }
        return dividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example for a vertical list with hasHeader true, both spacings at 16 and a 2 px divider:
        // position 1 gets a top offset of 2+16+16=34, and a divided last item gets a top of
        // 2+16=18 and a bottom of 16. An item that is both first and last takes only the leading
        // branch.
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int leadingEdge = 0;
        int trailingEdge = 0;
        if (itemPosition == (hasHeader ? 1 : 0)) {
            leadingEdge = edgeSpacing;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            trailingEdge = edgeSpacing;
        }
        // Position 0 never reserves divider space, whether it is the header or the first item.
        if (itemPosition > 0 && isDividerAllowed(view, parent)) {
            leadingEdge += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leadingEdge, 0, trailingEdge);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadingEdge, 0, trailingEdge, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingEdge, 0, trailingEdge);
            } else {
                outRect.set(leadingEdge, 0, trailingEdge, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Each divider is drawn just before the leading edge of its child, inside the space
        // reserved by getItemOffsets, and spans the parent minus its padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerInsetVertical = divider.getIntrinsicHeight();
            // Starting at index 1 skips the first attached child, so the first visible view gets
            // no divider even mid-list; the index counts attached children, not adapter positions.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerAllowed(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so the divider moves
                    // with a child that is being translated.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f)
                            - dividerInsetVertical;
                    divider.setBounds(left, top, right, top + dividerInsetVertical);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerInsetHorizontal = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerAllowed(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f)
                            - dividerInsetHorizontal;
                    divider.setBounds(left, top, left + dividerInsetHorizontal, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders that choose for their own item whether a divider sits before it.
     */
    public interface DividerAware {
        boolean hasDivider();
    }
}
