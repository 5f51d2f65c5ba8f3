/*
 * Binds five views of a ProbeStatView to its fields by resource id and wires a click on the
 * grp_probe_stat group to the view's onProbeStatClicked. findRequiredView fails if an id is
 * missing. unbind nulls the five fields again.
 */
package com.ixrovo.android.ui.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class ProbeStatView$$ViewBinder<T extends ProbeStatView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_probe_name, "field 'txtProbeName'");
    target.txtProbeName = finder.castView(view, R.id.txt_probe_name, "field 'txtProbeName'");
    view = finder.findRequiredView(source, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    target.txtProbeSerial = finder.castView(view, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    view = finder.findRequiredView(source, R.id.list_view_statistics, "field 'listViewStatistics'");
    target.listViewStatistics = finder.castView(view, R.id.list_view_statistics, "field 'listViewStatistics'");
    view = finder.findRequiredView(source, R.id.img_collapsible_arrow, "field 'imgCollapsibleArrow'");
    target.imgCollapsibleArrow = finder.castView(view, R.id.img_collapsible_arrow, "field 'imgCollapsibleArrow'");
    view = finder.findRequiredView(source, R.id.view_bottom_line_expanded, "field 'viewBottomLineExpanded'");
    // The field is a plain View, so no cast is needed.
    target.viewBottomLineExpanded = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap toggles the
    // statistics only once.
    view = finder.findRequiredView(source, R.id.grp_probe_stat, "method 'onProbeStatClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onProbeStatClicked();
        }
      });
  }

  /**
   * The click listener set on the group view is left in place; only the fields are cleared.
   */
  @Override public void unbind(T target) {
    target.txtProbeName = null;
    target.txtProbeSerial = null;
    target.listViewStatistics = null;
    target.imgCollapsibleArrow = null;
    target.viewBottomLineExpanded = null;
  }
}
