/*
 * Image view that, during measurement, sizes the dimensions picked by its adjust flags from its
 * drawable's intrinsic aspect ratio. The available space may first be capped by an ancestor view
 * matched by parentId and scaled by widthRatio and heightRatio. The computed sizes go to
 * ImageView.onMeasure as exact specs, and any case it cannot compute falls back to the incoming
 * specs.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This {@link android.widget.ImageView} calculates dimensions based on the loaded image.
 * Depending on its flags it adjusts the width, the height, or both to the aspect ratio of the
 * loaded image, optionally capped by the size of a given parent view.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;

  private final int parentId;

  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // The adjust attribute is a bit mask. Bit 1 adjusts width and bit 2 adjusts height, so a value
    // of 3 sets both.
    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // A value of -1 means no ancestor cap.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    // Both ratios default to 1.0, and when both stay 1.0 parentId is ignored by onMeasure.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddingH = (getPaddingLeft() + getPaddingRight());
    int paddingV = (getPaddingTop() + getPaddingBottom());

    // Spec sizes are used whatever the mode, minus padding, so the drawable fits inside the
    // padding.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

    if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // cap the size based on the matching parent's size
      View p = (View) getParent();
      while (p != null) {
        if (p.getId() == parentId) {
          ViewGroup.LayoutParams lp = p.getLayoutParams();
          if (lp != null) {
            // Positive layout sizes are explicit pixels; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the measured size is used instead. Example: parent width 1000,
            // widthRatio 0.5, paddingH 20 gives cw = 480.
            double cw = lp.width > 0 ? lp.width : p.getMeasuredWidth();
            cw = cw * widthRatio - paddingH;
            double ch;
            if (lp.height > 0) {
              ch = lp.height * heightRatio - paddingV;
            } else {
              ch = p.getMeasuredHeight() * heightRatio - paddingV;
            }
            // A cap only ever lowers the limit, and a non-positive cap is ignored.
            if (cw > 0 && maxWidth > cw) {
              maxWidth = cw;
            }
            if (ch > 0 && maxHeight > ch) {
              maxHeight = ch;
            }
          }
          // The walk stops at the first matching ancestor even when it has no layout params.
          break;
        }
        // The window root's parent is not a View, and ends the walk.
        p = p.getParent() instanceof View ? (View) p.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (d != null) {

      if (adjustWidth && adjustHeight) {

        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        if (w > 0 && h > 0) {

          // The smaller of the two scales fits both limits and may enlarge the image. Example:
          // drawable 200x100 with limits 400x300 gives min(2, 3) = 2, so 400x200.
          double scale = Math.abs(maxWidth / w);
          scale = Math.min(scale, Math.abs(maxHeight / h));

          w = w * scale;
          h = h * scale;

          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingH, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingV, MeasureSpec.EXACTLY));

        } else {
          // Drawables without an intrinsic size report zero or less, so normal measurement is
          // used.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustWidth) {

        double w = d.getIntrinsicWidth();

        if (w > 0) {

          double h = d.getIntrinsicHeight();

          // The width spec is kept, and only the height is derived from the limit. Example:
          // maxWidth 300 and a 600x400 drawable give height 200.
          h = maxWidth * h / w;

          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingV, MeasureSpec.EXACTLY));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustHeight) {

        double h = d.getIntrinsicHeight();

        if (h > 0) {

          double w = d.getIntrinsicWidth();

          // The height spec is kept, and only the width is derived. Example: maxHeight 200 and a
          // 600x400 drawable give width 300.
          w = maxHeight * w / h;

          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
