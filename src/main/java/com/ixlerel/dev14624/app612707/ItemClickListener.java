/*
 * Receives a tile tap together with its view and holder.
 */
package com.ixlerel.dev14624.app612707;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, ItemViewHolder holder);
}
