/*
 * Connects the views of a LoggingSettingsActivity layout to the activity's fields and click
 * handlers, and releases those fields again. bind lets the base binder work first, then for each
 * layout id looks the view up in source, stores it cast into the matching field and, for clickable
 * rows and buttons, installs a listener that calls the activity's handler method. unbind clears
 * only the field assignments, after the base class has unbound.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

/**
 * The type parameter keeps target typed as LoggingSettingsActivity or a subclass, so its
 * package-private fields and handler methods can be assigned and called directly.
 */
public class LoggingSettingsActivity$$ViewBinder<T extends LoggingSettingsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Base-class views are bound before these; unbind keeps the same order by calling the base
    // before clearing the fields below.
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with the given description when the id is not in the layout, so a
    // missing view shows up at bind time rather than as a null field later; one lookup serves both
    // the field and the listener.
    view = finder.findRequiredView(source, R.id.grp_test_id, "field 'grpTestId' and method 'onTestIdClicked'");
    target.grpTestId = finder.castView(view, R.id.grp_test_id, "field 'grpTestId'");
    // The debouncing listener drops a click that follows too closely on an earlier one, so a quick
    // double tap does not open two dialogs or start two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTestIdClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_test_id, "field 'txtTestId'");
    target.txtTestId = finder.castView(view, R.id.txt_test_id, "field 'txtTestId'");
    view = finder.findRequiredView(source, R.id.btn_manual_save, "field 'btnManualSave' and method 'onManualSaveClicked'");
    target.btnManualSave = finder.castView(view, R.id.btn_manual_save, "field 'btnManualSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onManualSaveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_continuous_save, "field 'btnContinuousSave' and method 'onContinuousSaveClicked'");
    target.btnContinuousSave = finder.castView(view, R.id.btn_continuous_save, "field 'btnContinuousSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinuousSaveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_sampling_interval, "field 'txtSamplingInterval'");
    target.txtSamplingInterval = finder.castView(view, R.id.txt_sampling_interval, "field 'txtSamplingInterval'");
    view = finder.findRequiredView(source, R.id.grp_manual, "field 'grpManual'");
    target.grpManual = finder.castView(view, R.id.grp_manual, "field 'grpManual'");
    view = finder.findRequiredView(source, R.id.grp_view_before_save, "field 'grpViewBeforeSave'");
    target.grpViewBeforeSave = finder.castView(view, R.id.grp_view_before_save, "field 'grpViewBeforeSave'");
    view = finder.findRequiredView(source, R.id.grp_continous, "field 'grpContinuous'");
    target.grpContinuous = finder.castView(view, R.id.grp_continous, "field 'grpContinuous'");
    view = finder.findRequiredView(source, R.id.switch_view_before_save, "field 'switchViewBeforeSave'");
    target.switchViewBeforeSave = finder.castView(view, R.id.switch_view_before_save, "field 'switchViewBeforeSave'");
    view = finder.findRequiredView(source, R.id.grp_test_length, "field 'grpTestLength' and method 'onTestLengthClicked'");
    target.grpTestLength = finder.castView(view, R.id.grp_test_length, "field 'grpTestLength'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTestLengthClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_test_length, "field 'txtTestLength'");
    target.txtTestLength = finder.castView(view, R.id.txt_test_length, "field 'txtTestLength'");
    view = finder.findRequiredView(source, R.id.grp_save_data_to, "field 'grpSaveDataTo' and method 'onSaveDataToClicked'");
    target.grpSaveDataTo = finder.castView(view, R.id.grp_save_data_to, "field 'grpSaveDataTo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveDataToClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_save_data_to, "field 'txtSaveDataTo'");
    target.txtSaveDataTo = finder.castView(view, R.id.txt_save_data_to, "field 'txtSaveDataTo'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    // This row is only clickable: it gets a handler but no field, so unbind has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.grp_sampling_interval, "method 'onSamplingIntervalClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSamplingIntervalClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    // Only the field references are cleared; the click listeners installed in bind stay on the
    // views and still reach target through its handlers.
    target.grpTestId = null;
    target.txtTestId = null;
    target.btnManualSave = null;
    target.btnContinuousSave = null;
    target.txtSamplingInterval = null;
    target.grpManual = null;
    target.grpViewBeforeSave = null;
    target.grpContinuous = null;
    target.switchViewBeforeSave = null;
    target.grpTestLength = null;
    target.txtTestLength = null;
    target.grpSaveDataTo = null;
    target.txtSaveDataTo = null;
    target.progressBar = null;
  }
}
