/*
 * ButterKnife binder for DuctTraverseActivity. After the base binder runs, each required view is
 * found by id in source and stored in its field. Nine buttons get debounced click listeners that
 * call the activity's handlers, four of them the arrow images that call onLeftClicked,
 * onRightClicked, onUpClicked and onDownClicked. unbind clears all nineteen fields after the base
 * unbind.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

/**
 * Binds the duct traverse screen's views of activity_duct_traverse after the base bindings and
 * wires the save, comment, photo, store, discard and point-moving arrow clicks.
 */
public class DuctTraverseActivity$$ViewBinder<T extends com.ixrovo.android.ui.DuctTraverseActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // castView also checks the view's type against the field, so changing the layout to a
    // different widget class fails here at bind time rather than later.
    view = finder.findRequiredView(source, R.id.txt_test_id_name, "field 'txtTestIdName'");
    target.txtTestIdName = finder.castView(view, R.id.txt_test_id_name, "field 'txtTestIdName'");
    view = finder.findRequiredView(source, R.id.txt_duration, "field 'txtDuration'");
    target.txtDuration = finder.castView(view, R.id.txt_duration, "field 'txtDuration'");
    view = finder.findRequiredView(source, R.id.txt_air_density, "field 'txtAirDensity'");
    target.txtAirDensity = finder.castView(view, R.id.txt_air_density, "field 'txtAirDensity'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onSaveClicked'");
    // btnSave is the only button passed through castView; the others are stored as plain Views.
    target.btnSave = finder.castView(view, R.id.btn_save, "field 'btnSave'");
    // All these listeners share ButterKnife's single debounce flag, so a tap on one button is
    // ignored if it comes before the posted re-enable from a tap on any other.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSaveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_add_comment, "field 'btnAddComment' and method 'onAddCommentClicked'");
    target.btnAddComment = view;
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
    // Store and discard are wired like comment and photo: plain View fields, each calling its own
    // no-argument handler.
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
    // The arrow images are stored as plain Views and each is wired to its own handler; what a
    // press moves is decided by that handler in the activity.
    view = finder.findRequiredView(source, R.id.img_duct_left, "field 'imgDuctLeft' and method 'onLeftClicked'");
    target.imgDuctLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLeftClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.img_duct_right, "field 'imgDuctRight' and method 'onRightClicked'");
    target.imgDuctRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRightClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.img_duct_up, "field 'imgDuctUp' and method 'onUpClicked'");
    target.imgDuctUp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.img_duct_down, "field 'imgDuctDown' and method 'onDownClicked'");
    target.imgDuctDown = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDownClicked();
      }
    });
    // The card is looked up under card_view but stored in grpCard, a name that differs from its
    // id.
    view = finder.findRequiredView(source, R.id.card_view, "field 'grpCard'");
    target.grpCard = finder.castView(view, R.id.card_view, "field 'grpCard'");
    // Both duct views are required: the layout must contain duct_view and square_duct_view, bound
    // to circleDuctView and rectangularDuctView respectively, or bind throws.
    view = finder.findRequiredView(source, R.id.duct_view, "field 'circleDuctView'");
    target.circleDuctView = finder.castView(view, R.id.duct_view, "field 'circleDuctView'");
    view = finder.findRequiredView(source, R.id.square_duct_view, "field 'rectangularDuctView'");
    target.rectangularDuctView = finder.castView(view, R.id.square_duct_view, "field 'rectangularDuctView'");
    // grpCardContainer and grpLoggingContainer use the same ids as on the data logging screen, so
    // both layouts define them.
    view = finder.findRequiredView(source, R.id.grp_card_container, "field 'grpCardContainer'");
    target.grpCardContainer = finder.castView(view, R.id.grp_card_container, "field 'grpCardContainer'");
    view = finder.findRequiredView(source, R.id.grp_logging_container, "field 'grpLoggingContainer'");
    target.grpLoggingContainer = finder.castView(view, R.id.grp_logging_container, "field 'grpLoggingContainer'");
    // Both info bubble groups, top and bottom, are required views of the layout.
    view = finder.findRequiredView(source, R.id.grp_info_bubble_top, "field 'grpInfoBubbleTop'");
    target.grpInfoBubbleTop = finder.castView(view, R.id.grp_info_bubble_top, "field 'grpInfoBubbleTop'");
    view = finder.findRequiredView(source, R.id.grp_info_bubble_bottom, "field 'grpInfoBubbleBottom'");
    target.grpInfoBubbleBottom = finder.castView(view, R.id.grp_info_bubble_bottom, "field 'grpInfoBubbleBottom'");
  }

  /**
   * Clears the view references after the base fields are released. The click listeners stay set
   * on the views.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    // All nineteen fields set in bind are cleared here in the same order; keep the two lists
    // matched when a view is added or removed.
    target.txtTestIdName = null;
    target.txtDuration = null;
    target.txtAirDensity = null;
    target.btnSave = null;
    target.btnAddComment = null;
    target.btnAddPhoto = null;
    target.btnStore = null;
    target.btnDiscard = null;
    target.imgDuctLeft = null;
    target.imgDuctRight = null;
    target.imgDuctUp = null;
    target.imgDuctDown = null;
    target.grpCard = null;
    target.circleDuctView = null;
    target.rectangularDuctView = null;
    target.grpCardContainer = null;
    target.grpLoggingContainer = null;
    target.grpInfoBubbleTop = null;
    target.grpInfoBubbleBottom = null;
  }
}
