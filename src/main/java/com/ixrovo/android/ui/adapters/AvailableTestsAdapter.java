/*
 * Shows a list of tests by name in a RecyclerView and passes the Test of a tapped row to the click
 * handler. The adapter keeps the caller's list, so any change to that list needs a matching notify
 * call before it appears on screen.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Test;

import java.util.List;

public class AvailableTestsAdapter extends RecyclerView.Adapter<AvailableTestsAdapter.AvailableTestViewHolder>{

    private Context context;
    private OnItemClickHandler onItemClickHandler;
    private List<Test> availableTests;

    public AvailableTestsAdapter(Context context, OnItemClickHandler onItemClickHandler, List<Test> availableTests) {
        this.context = context;
        this.onItemClickHandler = onItemClickHandler;
        this.availableTests = availableTests;
    }

    @Override
    public AvailableTestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_available_test_item, parent, false);

        return new AvailableTestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AvailableTestViewHolder holder, int position) {
        holder.txtTestName.setText(availableTests.get(position).getName());

        holder.grpTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured at bind time,
                // so the test reported still matches the row after items have moved.
                onItemClickHandler.onAvailableTestClicked(availableTests.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return availableTests.size();
    }

    static class AvailableTestViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.grp_test)  ViewGroup grpTest;
        @Bind(R.id.txt_test_name)  TextView txtTestName;

        public AvailableTestViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Called with the Test at the clicked row.
     */
    public interface OnItemClickHandler {
        void onAvailableTestClicked(Test test);
    }
}
