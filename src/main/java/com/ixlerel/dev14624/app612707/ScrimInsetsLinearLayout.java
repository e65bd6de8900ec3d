/*
 * A LinearLayout that paints a drawable from the ScrimInsetsFrameLayout insetForeground attribute
 * over the edges covered by system window insets. fitSystemWindows copies the insets and enables
 * drawing only if a drawable was set. draw then paints four border strips on top of the children.
 * Attach and detach set and clear the drawable's callback so it can invalidate this view only
 * while it is in a window.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    /**
     * One Rect reused for all four strips so each frame allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Stays null until fitSystemWindows runs, and draw skips the scrim until then.
     */
    private Rect insets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // Drawing stays off until insets arrive and fitSystemWindows turns it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Translating by the scroll offsets keeps the strips at the screen edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: width 1080, height 1920, top 63, bottom 126, right 0. Top covers rows 0..63
            // and bottom covers 1794..1920. The side strips run only 63..1794 to avoid overlapping
            // the corners, and a right inset of 0 yields an empty rectangle.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps draw independent of the caller's Rect. Returning true consumes the insets
        // so children don't also apply them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Asks for a redraw on the next animation frame so the strips match the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
