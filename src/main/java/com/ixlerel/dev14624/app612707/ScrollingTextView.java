/*
 * A TextView that always reports itself focused and forwards only focus gains, never losses, so
 * focus-dependent TextView behavior such as marquee scrolling keeps running.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView never switches into its unfocused state.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are ignored in the same way, keeping the view active when another
        // window takes focus.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
