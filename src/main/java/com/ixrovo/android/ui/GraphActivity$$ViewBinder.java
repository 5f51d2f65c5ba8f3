/*
 * Binds the graph screen's eleven views to GraphActivity's fields: the chart, two measurement
 * panels of icon, group, probe and value text, and the test name and sample date. It also routes
 * the close button's debounced click to onCloseClicked. Each required view is found by id and cast
 * to its field's type, so a missing or mistyped view fails at bind time. unbind clears all eleven
 * fields after the parent's unbind but leaves the close button's listener attached.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class GraphActivity$$ViewBinder<T extends GraphActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Parent fields are bound before this class's own.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.graph_master_view, "field 'graphMasterView'");
    target.graphMasterView = finder.castView(view, R.id.graph_master_view, "field 'graphMasterView'");
    // Panel A holds the first measurement's icon, group, probe name and value, which setHeader
    // fills.
    view = finder.findRequiredView(source, R.id.img_measurement_a, "field 'imgMeasurementA'");
    target.imgMeasurementA = finder.castView(view, R.id.img_measurement_a, "field 'imgMeasurementA'");
    view = finder.findRequiredView(source, R.id.grp_measurement_a, "field 'grpMeasurementA'");
    target.grpMeasurementA = finder.castView(view, R.id.grp_measurement_a, "field 'grpMeasurementA'");
    view = finder.findRequiredView(source, R.id.txt_probe_a, "field 'txtProbeA'");
    target.txtProbeA = finder.castView(view, R.id.txt_probe_a, "field 'txtProbeA'");
    view = finder.findRequiredView(source, R.id.txt_measure_a, "field 'txtMeasureA'");
    target.txtMeasureA = finder.castView(view, R.id.txt_measure_a, "field 'txtMeasureA'");
    // Panel B mirrors panel A for the optional second measurement.
    view = finder.findRequiredView(source, R.id.img_measurement_b, "field 'imgMeasurementB'");
    target.imgMeasurementB = finder.castView(view, R.id.img_measurement_b, "field 'imgMeasurementB'");
    view = finder.findRequiredView(source, R.id.grp_measurement_b, "field 'grpMeasurementB'");
    target.grpMeasurementB = finder.castView(view, R.id.grp_measurement_b, "field 'grpMeasurementB'");
    view = finder.findRequiredView(source, R.id.txt_probe_b, "field 'txtProbeB'");
    target.txtProbeB = finder.castView(view, R.id.txt_probe_b, "field 'txtProbeB'");
    view = finder.findRequiredView(source, R.id.txt_measure_b, "field 'txtMeasureB'");
    target.txtMeasureB = finder.castView(view, R.id.txt_measure_b, "field 'txtMeasureB'");
    // Header texts showing the test name with the sample position, and the sample's date.
    view = finder.findRequiredView(source, R.id.txt_test_name, "field 'txtTestName'");
    target.txtTestName = finder.castView(view, R.id.txt_test_name, "field 'txtTestName'");
    view = finder.findRequiredView(source, R.id.txt_sample_date, "field 'txtSampleDate'");
    target.txtSampleDate = finder.castView(view, R.id.txt_sample_date, "field 'txtSampleDate'");
    // The close button is looked up only to attach its listener; no field keeps it.
    view = finder.findRequiredView(source, R.id.btn_close, "method 'onCloseClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the bound fields are cleared; the close listener stays on its view.
    target.graphMasterView = null;
    target.imgMeasurementA = null;
    target.grpMeasurementA = null;
    target.txtProbeA = null;
    target.txtMeasureA = null;
    target.imgMeasurementB = null;
    target.grpMeasurementB = null;
    target.txtProbeB = null;
    target.txtMeasureB = null;
    target.txtTestName = null;
    target.txtSampleDate = null;
  }
}
