/*
 * Interface a dashboard implements so its adapter can count its tiles, map them to screen classes
 * and bind each tile's view.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * What a dashboard tells its adapter: the screens its tiles open and how a tile is bound.
 */
public interface DashboardItemListener {
    @NonNull
    String[] getClassNamesArray(@NonNull Context context);

    @NonNull
    String[] getParentClassNamesArray();

    @NonNull
    ItemBindingHelper getItemBindingUtils();
}
