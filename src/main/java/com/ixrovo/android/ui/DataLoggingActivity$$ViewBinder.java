/*
 * ButterKnife binder for DataLoggingActivity. bind calls the base binder, then looks up each view
 * by id in source and stores it in the activity's field, and for buttons it attaches a click
 * listener that calls the matching handler. unbind clears those fields in turn. findRequiredView
 * throws when an id is absent and castView throws when the view has the wrong type, so the layout
 * must hold all thirteen views.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

/**
 * Binds the logging screen's views of activity_data_logging after the base bindings and wires the
 * comment, photo, new test, save, store and discard clicks.
 */
public class DataLoggingActivity$$ViewBinder<T extends com.ixrovo.android.ui.DataLoggingActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so BaseActivity's fields are set before this screen's.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.btn_add_comment, "field 'btnAddComment' and method 'onAddCommentClicked'");
    // Assigned without castView, so this field is declared as a plain View; the same holds for the
    // photo, new test, store and discard buttons.
    target.btnAddComment = view;
    // DebouncingOnClickListener shares one enabled flag with every other such listener and
    // re-enables it with a posted runnable, so a second tap on any debounced button before that
    // runnable runs is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddCommentClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_add_photo, "field 'btnAddPhoto' and method 'onAddPhotoClicked'");
    target.btnAddPhoto = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddPhotoClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_new_test_id, "field 'btnNewTestId' and method 'onNewTestClicked'");
    target.btnNewTestId = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNewTestClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_duration, "field 'txtDuration'");
    target.txtDuration = finder.castView(view, R.id.txt_duration, "field 'txtDuration'");
    view = finder.findRequiredView(source, R.id.grp_logging_container, "field 'grpLoggingContainer'");
    target.grpLoggingContainer = finder.castView(view, R.id.grp_logging_container, "field 'grpLoggingContainer'");
    view = finder.findRequiredView(source, R.id.txt_test_id_name, "field 'txtTestIdName'");
    target.txtTestIdName = finder.castView(view, R.id.txt_test_id_name, "field 'txtTestIdName'");
    view = finder.findRequiredView(source, R.id.txt_sample_name, "field 'txtSampleName'");
    target.txtSampleName = finder.castView(view, R.id.txt_sample_name, "field 'txtSampleName'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onSaveClicked'");
    // btnSave goes through castView, so unlike the other buttons its field may have a View
    // subtype; its listener is set on the same view.
    target.btnSave = finder.castView(view, R.id.btn_save, "field 'btnSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSaveClicked();
      }
    });
    // The RecyclerView is only bound here; its adapter and layout manager are left to the
    // activity.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.grp_card_container, "field 'grpCardContainer'");
    target.grpCardContainer = finder.castView(view, R.id.grp_card_container, "field 'grpCardContainer'");
    view = finder.findRequiredView(source, R.id.txt_air_density, "field 'txtAirDensity'");
    target.txtAirDensity = finder.castView(view, R.id.txt_air_density, "field 'txtAirDensity'");
    view = finder.findRequiredView(source, R.id.btn_store, "field 'btnStore' and method 'onStoreClicked'");
    target.btnStore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStoreClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_discard, "field 'btnDiscard' and method 'onDiscardClicked'");
    target.btnDiscard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDiscardClicked();
      }
    });
  }

  /**
   * Clears the view references after the base fields are released. The click listeners stay set
   * on the views.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    // Each of the thirteen fields set in bind is cleared; a field added to bind must be added here
    // too, or the activity keeps holding the view after unbind.
    target.btnAddComment = null;
    target.btnAddPhoto = null;
    target.btnNewTestId = null;
    target.txtDuration = null;
    target.grpLoggingContainer = null;
    target.txtTestIdName = null;
    target.txtSampleName = null;
    target.btnSave = null;
    target.recyclerView = null;
    target.grpCardContainer = null;
    target.txtAirDensity = null;
    target.btnStore = null;
    target.btnDiscard = null;
  }
}
