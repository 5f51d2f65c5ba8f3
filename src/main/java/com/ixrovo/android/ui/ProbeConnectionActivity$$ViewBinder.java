/*
 * Binds the five view fields of the probe connection screen after the base activity's binder has
 * bound its own fields, and clears them again on unbind. bind looks up each view by resource id
 * through the Finder as a required view and casts it to the field's type, so the fields are usable
 * only after bind returns. unbind calls the base first and then nulls every field it set, so no
 * view outlives the screen through the target.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.views.SwipeRefreshDetectingDrag;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ProbeConnectionActivity$$ViewBinder<T extends com.ixrovo.android.ui.ProbeConnectionActivity>
        extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // Each lookup passes the field's description, which the Finder uses in its message when the id
    // is absent from the layout or the view has the wrong type.
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = (SwipeRefreshDetectingDrag) finder.castView(view, R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = (ListView) finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.txt_no_probes, "field 'txtNoProbes'");
    target.txtNoProbes = (TextView) finder.castView(view, R.id.txt_no_probes, "field 'txtNoProbes'");
    view = finder.findRequiredView(source, R.id.txt_logs, "field 'txtLogs'");
    target.txtLogs = (TextView) finder.castView(view, R.id.txt_logs, "field 'txtLogs'");
    view = finder.findRequiredView(source, R.id.scroll_view_logs, "field 'scrollViewLogs'");
    target.scrollViewLogs = (ScrollView) finder.castView(view, R.id.scroll_view_logs, "field 'scrollViewLogs'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.swipeRefreshLayout = null;
    target.listView = null;
    target.txtNoProbes = null;
    target.txtLogs = null;
    target.scrollViewLogs = null;
  }
}
