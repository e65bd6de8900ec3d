/*
 * ViewHolder that keeps the tile's data binding so the adapter can rebind it; the binding's root
 * is the item view.
 */
package com.ixlerel.dev14624.app612707;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds one dashboard tile and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
