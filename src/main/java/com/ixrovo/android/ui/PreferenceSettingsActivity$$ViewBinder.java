package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

/**
 * Wires the three preference rows to their click handlers. All three views are required, so a
 * layout missing any of them fails when binding.
 */
public class PreferenceSettingsActivity$$ViewBinder<T extends com.ixrovo.android.ui.PreferenceSettingsActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.txt_saved_notifications, "method 'onSavedNotificationsClicked'");
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not start the same
    // activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSavedNotificationsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_units_of_measure, "method 'onUoMClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUoMClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_standard_actual, "method 'onStandardActualClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStandardActualClicked();
      }
    });
  }

  /**
   * No fields were bound, so only the base bindings need clearing.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
