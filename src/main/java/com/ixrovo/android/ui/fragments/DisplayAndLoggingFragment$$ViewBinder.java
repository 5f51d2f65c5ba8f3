/*
 * Binds the fragment's layout views to its fields and releases them again. bind first lets the
 * parent binder fill inherited fields, then looks up each id in source and stores the view in the
 * matching field on target. unbind clears the parent's fields first, then sets to null every field
 * that bind assigned here.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

/**
 * Generic on T, so the binder also serves subclasses of the fragment; the parent binder is given
 * the same T.
 */
public class DisplayAndLoggingFragment$$ViewBinder<T extends DisplayAndLoggingFragment> extends BaseFragment$$ViewBinder<T> {
  /**
   * source is what the finder searches; every id below is looked up in it, and the results are
   * written straight into target's package-visible fields.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Calling super first fills the fields declared on the parent fragment, so both levels are
    // bound before this method returns.
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with an error containing the quoted field description when the id is
    // absent from source, so a layout missing any of these rows stops binding. castView then
    // converts the view to the field's declared type: ViewGroup for grp fields, TextView for txt
    // fields.
    view = finder.findRequiredView(source, R.id.grp_velocity, "field 'grpVelocity'");
    target.grpVelocity = finder.castView(view, R.id.grp_velocity, "field 'grpVelocity'");
    view = finder.findRequiredView(source, R.id.txt_velocity, "field 'txtVelocity'");
    target.txtVelocity = finder.castView(view, R.id.txt_velocity, "field 'txtVelocity'");
    view = finder.findRequiredView(source, R.id.grp_pitot_velocity, "field 'grpPitotVelocity'");
    target.grpPitotVelocity = finder.castView(view, R.id.grp_pitot_velocity, "field 'grpPitotVelocity'");
    view = finder.findRequiredView(source, R.id.txt_pitot_velocity, "field 'txtPitotVelocity'");
    target.txtPitotVelocity = finder.castView(view, R.id.txt_pitot_velocity, "field 'txtPitotVelocity'");
    view = finder.findRequiredView(source, R.id.grp_temperature, "field 'grpTemperature'");
    target.grpTemperature = finder.castView(view, R.id.grp_temperature, "field 'grpTemperature'");
    view = finder.findRequiredView(source, R.id.txt_temperature, "field 'txtTemperature'");
    target.txtTemperature = finder.castView(view, R.id.txt_temperature, "field 'txtTemperature'");
    view = finder.findRequiredView(source, R.id.grp_relative_humidity, "field 'grpRelativeHumidity'");
    target.grpRelativeHumidity = finder.castView(view, R.id.grp_relative_humidity, "field 'grpRelativeHumidity'");
    view = finder.findRequiredView(source, R.id.txt_relative_humidity, "field 'txtRelativeHumidity'");
    target.txtRelativeHumidity = finder.castView(view, R.id.txt_relative_humidity, "field 'txtRelativeHumidity'");
    view = finder.findRequiredView(source, R.id.grp_dif_pressure, "field 'grpDifPressure'");
    target.grpDifPressure = finder.castView(view, R.id.grp_dif_pressure, "field 'grpDifPressure'");
    view = finder.findRequiredView(source, R.id.txt_dif_pressure, "field 'txtDifPressure'");
    target.txtDifPressure = finder.castView(view, R.id.txt_dif_pressure, "field 'txtDifPressure'");
    view = finder.findRequiredView(source, R.id.grp_bar_pressure, "field 'grpBarPressure'");
    target.grpBarPressure = finder.castView(view, R.id.grp_bar_pressure, "field 'grpBarPressure'");
    view = finder.findRequiredView(source, R.id.txt_bar_pressure, "field 'txtBarPressure'");
    target.txtBarPressure = finder.castView(view, R.id.txt_bar_pressure, "field 'txtBarPressure'");
    view = finder.findRequiredView(source, R.id.grp_dewpoint, "field 'grpDewpoint'");
    target.grpDewpoint = finder.castView(view, R.id.grp_dewpoint, "field 'grpDewpoint'");
    view = finder.findRequiredView(source, R.id.txt_dewpoint, "field 'txtDewpoint'");
    target.txtDewpoint = finder.castView(view, R.id.txt_dewpoint, "field 'txtDewpoint'");
    view = finder.findRequiredView(source, R.id.grp_wetbulb, "field 'grpWetbulb'");
    target.grpWetbulb = finder.castView(view, R.id.grp_wetbulb, "field 'grpWetbulb'");
    view = finder.findRequiredView(source, R.id.txt_wetbulb, "field 'txtWetbulb'");
    target.txtWetbulb = finder.castView(view, R.id.txt_wetbulb, "field 'txtWetbulb'");
    // The flow label has no paired group here; it is the text the fragment replaces for one probe
    // model.
    view = finder.findRequiredView(source, R.id.txt_label_flow, "field 'txtLabelFlow'");
    target.txtLabelFlow = finder.castView(view, R.id.txt_label_flow, "field 'txtLabelFlow'");
    view = finder.findRequiredView(source, R.id.grp_flow, "field 'grpFlow'");
    target.grpFlow = finder.castView(view, R.id.grp_flow, "field 'grpFlow'");
    view = finder.findRequiredView(source, R.id.txt_flow, "field 'txtFlow'");
    target.txtFlow = finder.castView(view, R.id.txt_flow, "field 'txtFlow'");
    view = finder.findRequiredView(source, R.id.grp_pitot_flow, "field 'grpPitotFlow'");
    target.grpPitotFlow = finder.castView(view, R.id.grp_pitot_flow, "field 'grpPitotFlow'");
    view = finder.findRequiredView(source, R.id.txt_pitot_flow, "field 'txtPitotFlow'");
    target.txtPitotFlow = finder.castView(view, R.id.txt_pitot_flow, "field 'txtPitotFlow'");
    // progressBar is declared as a plain View, so the found view is assigned as is, without
    // castView.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  /**
   * After this runs, every field bound here reads null, so the fragment keeps no reference to a
   * view hierarchy that has been torn down.
   */
  @Override public void unbind(T target) {
    // The parent's fields are cleared first, matching the order used in bind.
    super.unbind(target);

    target.grpVelocity = null;
    target.txtVelocity = null;
    target.grpPitotVelocity = null;
    target.txtPitotVelocity = null;
    target.grpTemperature = null;
    target.txtTemperature = null;
    target.grpRelativeHumidity = null;
    target.txtRelativeHumidity = null;
    target.grpDifPressure = null;
    target.txtDifPressure = null;
    target.grpBarPressure = null;
    target.txtBarPressure = null;
    target.grpDewpoint = null;
    target.txtDewpoint = null;
    target.grpWetbulb = null;
    target.txtWetbulb = null;
    target.txtLabelFlow = null;
    target.grpFlow = null;
    target.txtFlow = null;
    target.grpPitotFlow = null;
    target.txtPitotFlow = null;
    target.progressBar = null;
  }
}
