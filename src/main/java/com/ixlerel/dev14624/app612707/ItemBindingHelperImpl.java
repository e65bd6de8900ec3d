/*
 * ItemBindingHelper for the DashboardItemBinding layout: it inflates the layout without attaching
 * it to the parent, and binds by setting the title text and the image's constraint ratio.
 */
package com.ixlerel.dev14624.app612707;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixlerel.dev14624.app612707.databinding.DashboardItemBinding;

public class ItemBindingHelperImpl implements ItemBindingHelper {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, CharSequence title, String aspectRatio) {
        // The cast requires a binding produced by inflate above.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        ((ConstraintLayout.LayoutParams) item.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
    }
}
