/*
 * Binds the probe name, probe serial and measurement list views of a ProbeMeasurementsView to its
 * fields by resource id. findRequiredView fails if an id is missing and castView converts each
 * view to the field's type. unbind nulls the three fields again.
 */
package com.ixrovo.android.ui.views;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class ProbeMeasurementsView$$ViewBinder<T extends ProbeMeasurementsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_probe_name, "field 'txtProbeName'");
    target.txtProbeName = finder.castView(view, R.id.txt_probe_name, "field 'txtProbeName'");
    view = finder.findRequiredView(source, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    target.txtProbeSerial = finder.castView(view, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    view = finder.findRequiredView(source, R.id.list_measurements, "field 'listMeasurements'");
    target.listMeasurements = finder.castView(view, R.id.list_measurements, "field 'listMeasurements'");
  }

  @Override public void unbind(T target) {
    target.txtProbeName = null;
    target.txtProbeSerial = null;
    target.listMeasurements = null;
  }
}
