package com.ixlerel.dev14624.app612707;

/**
 * The custom views' own resources, as they name them.
 */
public final class ViewResources {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
