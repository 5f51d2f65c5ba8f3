/*
 * Binds the notification screen's two switches and progress view onto the activity's fields after
 * the parent binder runs, and nulls them on unbind.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.widget.Switch;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class SampleNotificationsActivity$$ViewBinder<T extends com.ixrovo.android.ui.SampleNotificationsActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Each description string names the field for the error raised if the view is missing.
    view = (View) finder.findRequiredView(source, R.id.switch_sounds, "field 'switchSounds'");
    target.switchSounds = (Switch) finder.castView(view, R.id.switch_sounds, "field 'switchSounds'");
    view = (View) finder.findRequiredView(source, R.id.switch_vibration, "field 'switchVibration'");
    target.switchVibration = (Switch) finder.castView(view, R.id.switch_vibration, "field 'switchVibration'");
    // No cast is needed because the field is a plain View.
    view = (View) finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.switchSounds = null;
    target.switchVibration = null;
    target.progressBar = null;
  }
}
