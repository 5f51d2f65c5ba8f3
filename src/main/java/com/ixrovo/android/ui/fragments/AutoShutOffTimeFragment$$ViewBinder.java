/*
 * Attaches the auto shut-off screen's views to an AutoShutOffTimeFragment on top of whatever the
 * BaseFragment binder handles. bind calls the parent first, then looks up each required id in the
 * source and assigns it to the matching field. unbind calls the parent first, then clears the same
 * five fields. Each lookup carries the field's name so that a failure can name the field.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class AutoShutOffTimeFragment$$ViewBinder<T extends AutoShutOffTimeFragment> extends BaseFragment$$ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = (View) finder.findRequiredView(source, R.id.switch_auto_shut_off, "field 'switchAutoShutOff'");
    target.switchAutoShutOff = finder.<Switch>castView(view, R.id.switch_auto_shut_off, "field 'switchAutoShutOff'");
    view = (View) finder.findRequiredView(source, R.id.grp_time, "field 'grpTime'");
    target.grpTime = finder.<ViewGroup>castView(view, R.id.grp_time, "field 'grpTime'");
    view = (View) finder.findRequiredView(source, R.id.txt_auto_shutoff_label, "field 'txtAutoShutoffLabel'");
    target.txtAutoShutoffLabel = finder.<TextView>castView(view, R.id.txt_auto_shutoff_label, "field 'txtAutoShutoffLabel'");
    view = (View) finder.findRequiredView(source, R.id.txt_sleep_time, "field 'txtSleepTime'");
    target.txtSleepTime = finder.<TextView>castView(view, R.id.txt_sleep_time, "field 'txtSleepTime'");
    view = (View) finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    // No cast is needed because progressBar is declared as a plain View.
    target.progressBar = view;
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);
    target.switchAutoShutOff = null;
    target.grpTime = null;
    target.txtAutoShutoffLabel = null;
    target.txtSleepTime = null;
    target.progressBar = null;
  }
}
