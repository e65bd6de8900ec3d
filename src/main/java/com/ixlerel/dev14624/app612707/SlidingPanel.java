/*
 * A LinearLayout that reads an optional animationDuration attribute, loads the fade animation
 * resource and keeps a listener that sets the panel to GONE once an animation ends. SavedState
 * carries the visibility as a single int through a Parcel, written after the superclass state and
 * read back in the same order.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The purpose of this extension is to handle hiding of the panel
 * together with the fade animation.
 */
public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean isHidden = false;
    /**
     * Loaded from R.anim.fade in the constructor.
     */
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // The duration falls back to 300 when the attribute is absent.
        this.animationDuration = attributeArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        attributeArray.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the finished panel also stops taking up space in its
     * parent's layout.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // The superclass state must be read first because writeToParcel writes it first; any
            // other order would read the int from the wrong place.
            super(in);

            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


}
