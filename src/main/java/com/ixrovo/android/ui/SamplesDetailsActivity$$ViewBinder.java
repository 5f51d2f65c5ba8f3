/*
 * Wires the views of SamplesDetailsActivity to its fields after the base binder has run, and
 * routes the next and previous probe buttons to the activity's click handlers. unbind clears the
 * same fields, so the activity no longer holds references to the views.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class SamplesDetailsActivity$$ViewBinder<T extends com.ixrovo.android.ui.SamplesDetailsActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Binds whatever the BaseActivity binder handles before the fields declared in
    // SamplesDetailsActivity.
    super.bind(finder, target, source);

    View view;
    // findRequiredView looks up each id in source and throws when the view is absent. The quoted
    // text names the field in that error, and castView converts the view to the field's declared
    // type.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.txt_probe_name, "field 'txtProbeName'");
    target.txtProbeName = finder.castView(view, R.id.txt_probe_name, "field 'txtProbeName'");
    view = finder.findRequiredView(source, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    target.txtProbeSerial = finder.castView(view, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    view = finder.findRequiredView(source, R.id.grp_row_container, "field 'grpRowContainer'");
    target.grpRowContainer = finder.castView(view, R.id.grp_row_container, "field 'grpRowContainer'");
    view = finder.findRequiredView(source, R.id.header_scroller, "field 'headerScroller'");
    target.headerScroller = finder.castView(view, R.id.header_scroller, "field 'headerScroller'");
    view = finder.findRequiredView(source, R.id.grp_data_container, "field 'grpDataContainer'");
    target.grpDataContainer = finder.castView(view, R.id.grp_data_container, "field 'grpDataContainer'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.btn_next_probe, "field 'btnNextProbe' and method 'onNextProbeClicked'");
    // Both probe buttons are declared as plain View fields, so they are assigned directly without
    // castView.
    target.btnNextProbe = view;
    // DebouncingOnClickListener passes a click to doClick and drops further clicks until its
    // re-enable post runs, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onNextProbeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_prev_probe, "field 'btnPrevProbe' and method 'onPreviousProbeClicked'");
    target.btnPrevProbe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onPreviousProbeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.fast_scroller, "field 'fastScroller'");
    target.fastScroller = finder.castView(view, R.id.fast_scroller, "field 'fastScroller'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the fields are nulled here; the click listeners set in bind stay attached to the views.
    target.recyclerView = null;
    target.txtProbeName = null;
    target.txtProbeSerial = null;
    target.grpRowContainer = null;
    target.headerScroller = null;
    target.grpDataContainer = null;
    target.progressBar = null;
    target.btnNextProbe = null;
    target.btnPrevProbe = null;
    target.fastScroller = null;
  }
}
