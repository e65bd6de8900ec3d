/*
 * Binds dashboard tiles through the listener's ItemBindingHelper: the tile count is the length of
 * the parent class names array, each tile's title is the entry at the same position in the titles
 * resource, and taps are forwarded together with their holder.
 */
package com.ixlerel.dev14624.app612707;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tile per screen that the dashboard lists, titled from R.array.activity_000_titles, in the
 * given aspect ratio ("16:9"). A tap goes to the click listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final DashboardItemListener itemListener;
    private final ItemClickListener clickListener;
    private final String aspectRatio;

    public DashboardAdapter(DashboardItemListener itemListener, ItemClickListener clickListener, String aspectRatio) {
        this.itemListener = itemListener;
        this.clickListener = clickListener;
        this.aspectRatio = aspectRatio;
        // Item ids are positions, so they hold only while the list keeps its order.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                itemListener.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        // One listener per created holder; passing the holder lets the click listener read
        // whichever position it is bound to at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The titles array must have at least getItemCount() entries, or binding throws.
        String[] titles = holder.itemView.getResources().getStringArray(R.array.activity_000_titles);
        itemListener.getItemBindingUtils().bind(holder.binding, titles[position], aspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return itemListener.getParentClassNamesArray().length;
    }
}
