/*
 * Connects CorrectionAndOffsetFragment's view fields to the views of its inflated layout and
 * disconnects them again. The fragment's base binder runs first in both directions. bind then
 * looks up each layout id and assigns the result to the matching field of the target. unbind
 * resets those same fields to null so the fragment stops holding views once they are released.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

// @formatter:off
public class CorrectionAndOffsetFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.CorrectionAndOffsetFragment> extends com.ixrovo.android.ui.fragments.BaseFragment$$ViewBinder<T> {
  /**
   * Looks up each required view in source, the inflated layout, and stores it on the target. The
   * ViewGroup and TextView fields go through castView so the type is checked. The two dividers and
   * the progress bar are declared as plain View and are assigned directly.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so fields declared in BaseFragment are already set when this
    // class fills its own.
    super.bind(finder, target, source);


    View view;
    // findRequiredView throws when the id is missing from the layout. The quoted text names the
    // field in that error, so every id listed here must exist in the fragment's layout.
    view = finder.findRequiredView(source, R.id.grp_correction, "field 'grpCorrection'");
    target.grpCorrection = finder.castView(view, R.id.grp_correction, "field 'grpCorrection'");
    view = finder.findRequiredView(source, R.id.grp_pitot_probe_velocity, "field 'grpPitotProbeVelocity'");
    target.grpPitotProbeVelocity = finder.castView(view, R.id.grp_pitot_probe_velocity, "field 'grpPitotProbeVelocity'");
    view = finder.findRequiredView(source, R.id.txt_pitot_probe_velocity, "field 'txtPitotProbeVelocity'");
    target.txtPitotProbeVelocity = finder.castView(view, R.id.txt_pitot_probe_velocity, "field 'txtPitotProbeVelocity'");
    view = finder.findRequiredView(source, R.id.grp_flow, "field 'grpFlow'");
    target.grpFlow = finder.castView(view, R.id.grp_flow, "field 'grpFlow'");
    view = finder.findRequiredView(source, R.id.txt_flow, "field 'txtFlow'");
    target.txtFlow = finder.castView(view, R.id.txt_flow, "field 'txtFlow'");
    view = finder.findRequiredView(source, R.id.grp_pitot_flow, "field 'grpPitotFlow'");
    target.grpPitotFlow = finder.castView(view, R.id.grp_pitot_flow, "field 'grpPitotFlow'");
    view = finder.findRequiredView(source, R.id.txt_pitot_flow, "field 'txtPitotFlow'");
    target.txtPitotFlow = finder.castView(view, R.id.txt_pitot_flow, "field 'txtPitotFlow'");
    view = finder.findRequiredView(source, R.id.grp_temperature, "field 'grpTemperature'");
    target.grpTemperature = finder.castView(view, R.id.grp_temperature, "field 'grpTemperature'");
    view = finder.findRequiredView(source, R.id.txt_temperature, "field 'txtTemperature'");
    target.txtTemperature = finder.castView(view, R.id.txt_temperature, "field 'txtTemperature'");
    view = finder.findRequiredView(source, R.id.temperature_divider, "field 'temperatureDivider'");
    // No cast is needed because temperatureDivider is declared as View.
    target.temperatureDivider = view;
    view = finder.findRequiredView(source, R.id.grp_relative_humidity, "field 'grpRelativeHumidity'");
    target.grpRelativeHumidity = finder.castView(view, R.id.grp_relative_humidity, "field 'grpRelativeHumidity'");
    view = finder.findRequiredView(source, R.id.txt_relative_humidity, "field 'txtRelativeHumidity'");
    target.txtRelativeHumidity = finder.castView(view, R.id.txt_relative_humidity, "field 'txtRelativeHumidity'");
    view = finder.findRequiredView(source, R.id.humidity_divider, "field 'humidityDivider'");
    target.humidityDivider = view;
    view = finder.findRequiredView(source, R.id.grp_barometric_pressure, "field 'grpBarometricPressure'");
    target.grpBarometricPressure = finder.castView(view, R.id.grp_barometric_pressure, "field 'grpBarometricPressure'");
    view = finder.findRequiredView(source, R.id.txt_barometric_pressure, "field 'txtBarometricPressure'");
    target.txtBarometricPressure = finder.castView(view, R.id.txt_barometric_pressure, "field 'txtBarometricPressure'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }  @Override public void unbind(T target) {
    // Clears exactly the fields bind assigned, after the base class clears its own, so no view
    // outlives the layout it came from.
    super.unbind(target);

    target.grpCorrection = null;
    target.grpPitotProbeVelocity = null;
    target.txtPitotProbeVelocity = null;
    target.grpFlow = null;
    target.txtFlow = null;
    target.grpPitotFlow = null;
    target.txtPitotFlow = null;
    target.grpTemperature = null;
    target.txtTemperature = null;
    target.temperatureDivider = null;
    target.grpRelativeHumidity = null;
    target.txtRelativeHumidity = null;
    target.humidityDivider = null;
    target.grpBarometricPressure = null;
    target.txtBarometricPressure = null;
    target.progressBar = null;
  }
}
