/*
 * Contract the dashboard adapter uses to create each tile's binding and later fill it with a title
 * and an image aspect ratio.
 */
package com.ixlerel.dev14624.app612707;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes and fills the binding of one dashboard tile.
 */
public interface ItemBindingHelper {
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    void bind(ViewDataBinding binding, CharSequence title, String aspectRatio);
}
