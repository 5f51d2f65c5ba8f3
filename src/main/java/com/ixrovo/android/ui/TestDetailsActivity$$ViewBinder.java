/*
 * Connects the views of the test details layout to TestDetailsActivity's fields and sends their
 * clicks to its handler methods. bind runs super.bind first so the base activity's views are
 * connected, then looks up each id with findRequiredView, casts it to the field's type and stores
 * it on the target. Where a view has a handler, a DebouncingOnClickListener calls the target's
 * method. unbind calls super.unbind and then sets to null the same nine fields that bind filled.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class TestDetailsActivity$$ViewBinder<T extends TestDetailsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The description string names the field so that a missing view produces an error identifying
    // it.
    view = finder.findRequiredView(source, R.id.txt_test_name, "field 'txtTestName'");
    target.txtTestName = finder.castView(view, R.id.txt_test_name, "field 'txtTestName'");
    view = finder.findRequiredView(source, R.id.txt_samples_count, "field 'txtSampleCount'");
    target.txtSampleCount = finder.castView(view, R.id.txt_samples_count, "field 'txtSampleCount'");
    view = finder.findRequiredView(source, R.id.txt_comment_subtitle, "field 'txtCommentSubtitle'");
    target.txtCommentSubtitle = finder.castView(view, R.id.txt_comment_subtitle, "field 'txtCommentSubtitle'");
    view = finder.findRequiredView(source, R.id.txt_graph_title, "field 'txtGraphTitle'");
    target.txtGraphTitle = finder.castView(view, R.id.txt_graph_title, "field 'txtGraphTitle'");
    view = finder.findRequiredView(source, R.id.txt_photos_count, "field 'txtPhotosCount'");
    target.txtPhotosCount = finder.castView(view, R.id.txt_photos_count, "field 'txtPhotosCount'");
    view = finder.findRequiredView(source, R.id.grp_clear_data, "field 'grpClearData'");
    target.grpClearData = finder.castView(view, R.id.grp_clear_data, "field 'grpClearData'");
    // btn_clear_data is both a field and a click source, so its description names both, and the
    // same view is reused for the listener below.
    view = finder.findRequiredView(source, R.id.btn_clear_data, "field 'btnClearData' and method 'onClearDataButtonClicked'");
    target.btnClearData = finder.castView(view, R.id.btn_clear_data, "field 'btnClearData'");
    // ButterKnife's debouncing listener ignores further clicks that arrive in quick succession, so
    // a double tap cannot start two clear-data confirmations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClearDataButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.grp_probes_container, "field 'grpProbesContainer'");
    target.grpProbesContainer = finder.castView(view, R.id.grp_probes_container, "field 'grpProbesContainer'");
    // The five groups from here on are bound only for clicks and have no field, so unbind has
    // nothing of theirs to clear.
    view = finder.findRequiredView(source, R.id.grp_graph, "method 'onGraphClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onGraphClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.grp_comment, "method 'onAddCommentClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAddCommentClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.grp_test_name, "method 'onNameClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNameClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.grp_samples_count, "method 'onShowSamplesClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onShowSamplesClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.grp_photo_attachments, "method 'onAttachPhotosClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAttachPhotosClicked();
      }
    });
  }

  /**
   * This must mirror bind's fields. A field added to bind without a matching null here would keep
   * its view referenced after unbind.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.txtTestName = null;
    target.txtSampleCount = null;
    target.txtCommentSubtitle = null;
    target.txtGraphTitle = null;
    target.txtPhotosCount = null;
    target.grpClearData = null;
    target.btnClearData = null;
    target.progressBar = null;
    target.grpProbesContainer = null;
  }
}
