/*
 * Wires the list view of a ConnectedProbesActivity after the base binder has run. bind looks up
 * the required list, stores it in the activity's field and forwards each row click to the
 * activity's onItemClick, while unbind clears that field after the base unbind.
 */
package com.ixrovo.android.ui.views;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.BaseActivity$$ViewBinder;

public class ConnectedProbesActivity$$ViewBinder<T extends com.ixrovo.android.ui.views.ConnectedProbesActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        super.bind(finder, target, source);
        View view;
        // The description names both the field and the click method, so a failed lookup reports
        // everything that depended on this view.
        view = finder.findRequiredView(source, R.id.list_connected_probes, "field 'listAvailableProbes' and method 'onItemClick'");
        target.listAvailableProbes = finder.castView(view, R.id.list_connected_probes, "field 'listAvailableProbes'");
        ((AdapterView<?>) view).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            final AdapterView<?> p0,
                            final View p1,
                            final int p2,
                            final long p3
                    ) {
                        // Only the row position is passed on; the parent, row view and row id are
                        // dropped.
                        target.onItemClick(p2);
                    }
                });
    }

    @Override
    public void unbind(final T target) {
        super.unbind(target);
        target.listAvailableProbes = null;
    }
}
