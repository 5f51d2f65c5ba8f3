/*
 * Binds the list and empty-state views of DataFilesFragment after the base class has bound its own
 * views, and on unbind clears both fields, again after the base class.
 */
package com.ixrovo.android.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class DataFilesFragment$$ViewBinder<T extends DataFilesFragment> extends BaseFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.txt_empty, "field 'emptyView'");
        // The empty view is stored as a plain View, so unlike the list it goes through no castView
        // step.
        target.emptyView = view;
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.recyclerView = null;
        target.emptyView = null;
    }
}
