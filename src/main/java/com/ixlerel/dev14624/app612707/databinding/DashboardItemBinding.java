/*
 * Gives typed access to the three views of one dashboard tile. inflate inflates the layout into
 * the given parent, attached or not, and the constructor looks up the root, image and title views
 * once by id.
 */
package com.ixlerel.dev14624.app612707.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlerel.dev14624.app612707.AspectRatioImageView;
import com.ixlerel.dev14624.app612707.R;

/**
 * Binding of layout dashboard_item, as the data-binding compiler would write it.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        // The fields are final, so each lookup happens once for the life of the binding.
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    /**
     * attachToParent goes straight to LayoutInflater.inflate, which returns the parent instead of
     * the inflated tile when it is true; the parent also supplies the layout params for the tile's
     * root.
     */
    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
