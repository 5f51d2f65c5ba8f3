/*
 * Stand-in for StickyRecyclerHeadersAdapter of the sticky-headers-recyclerview library
 * (com.timehop.stickyheadersrecyclerview), which no registry here serves. Written from the app's
 * TestIdAdapter: the list adapter also gives each row a header id (rows with the same id share one
 * header) and creates and binds the header views that StickyRecyclerHeadersDecoration draws.
 */
package com.timehop.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
