/*
 * ButterKnife binder for DuctTraverseActivity.CardHolder. Unlike the activity binders, it
 * implements ViewBinder directly, so there is no base binding, and it only stores views without
 * attaching any listeners. bind finds thirteen required views in source and casts each to its
 * field's type; unbind clears the same thirteen fields.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

/**
 * Binds the probe card's views inside the card view passed to the holder's constructor.
 */
public class DuctTraverseActivity$CardHolder$$ViewBinder<T extends com.ixrovo.android.ui.DuctTraverseActivity.CardHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * source is whatever root the holder passes in; every lookup searches within it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A missing id or a wrong view type makes findRequiredView or castView throw, naming the field
    // in the message, so the card layout must hold every one of these views.
    View view;
    view = finder.findRequiredView(source, R.id.txt_duct_size, "field 'txtDuctSize'");
    target.txtDuctSize = finder.castView(view, R.id.txt_duct_size, "field 'txtDuctSize'");
    view = finder.findRequiredView(source, R.id.txt_device_name, "field 'txtDeviceName'");
    target.txtDeviceName = finder.castView(view, R.id.txt_device_name, "field 'txtDeviceName'");
    view = finder.findRequiredView(source, R.id.txt_device_serial, "field 'txtDeviceSerial'");
    target.txtDeviceSerial = finder.castView(view, R.id.txt_device_serial, "field 'txtDeviceSerial'");
    // The primary, battery, measurement, unit and offset views come from the ids ending in
    // _collapsed; the fields drop that suffix.
    view = finder.findRequiredView(source, R.id.img_primary_collapsed, "field 'imgPrimary'");
    target.imgPrimary = finder.castView(view, R.id.img_primary_collapsed, "field 'imgPrimary'");
    view = finder.findRequiredView(source, R.id.img_battery_collapsed, "field 'imgBattery'");
    target.imgBattery = finder.castView(view, R.id.img_battery_collapsed, "field 'imgBattery'");
    // img_duct_size is bound to imgDuctShape, while txt_duct_size goes to txtDuctSize.
    view = finder.findRequiredView(source, R.id.img_duct_size, "field 'imgDuctShape'");
    target.imgDuctShape = finder.castView(view, R.id.img_duct_size, "field 'imgDuctShape'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure_collapsed, "field 'txtPrimaryMeasurement'");
    target.txtPrimaryMeasurement = finder.castView(view, R.id.txt_primary_measure_collapsed, "field 'txtPrimaryMeasurement'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure_unit_collapsed, "field 'txtPrimaryUnit'");
    target.txtPrimaryUnit = finder.castView(view, R.id.txt_primary_measure_unit_collapsed, "field 'txtPrimaryUnit'");
    view = finder.findRequiredView(source, R.id.txt_correction_offset_collapsed, "field 'txtCorrectionOffset'");
    target.txtCorrectionOffset = finder.castView(view, R.id.txt_correction_offset_collapsed, "field 'txtCorrectionOffset'");
    // The four average-flow views are bound together: the group grp_avg_flow and the title, unit
    // and value texts.
    view = finder.findRequiredView(source, R.id.grp_avg_flow, "field 'grpAverageFlow'");
    target.grpAverageFlow = finder.castView(view, R.id.grp_avg_flow, "field 'grpAverageFlow'");
    view = finder.findRequiredView(source, R.id.txt_avg_flow_title, "field 'txtAverageFlowTitle'");
    target.txtAverageFlowTitle = finder.castView(view, R.id.txt_avg_flow_title, "field 'txtAverageFlowTitle'");
    view = finder.findRequiredView(source, R.id.txt_avg_flow_unit, "field 'txtAverageFlowUnit'");
    target.txtAverageFlowUnit = finder.castView(view, R.id.txt_avg_flow_unit, "field 'txtAverageFlowUnit'");
    view = finder.findRequiredView(source, R.id.txt_avg_flow, "field 'txtAverageFlow'");
    target.txtAverageFlow = finder.castView(view, R.id.txt_avg_flow, "field 'txtAverageFlow'");
  }

  @Override public void unbind(T target) {
    // Clearing the fields drops the holder's references to the card's views; the views themselves
    // are not changed.
    target.txtDuctSize = null;
    target.txtDeviceName = null;
    target.txtDeviceSerial = null;
    target.imgPrimary = null;
    target.imgBattery = null;
    target.imgDuctShape = null;
    target.txtPrimaryMeasurement = null;
    target.txtPrimaryUnit = null;
    target.txtCorrectionOffset = null;
    target.grpAverageFlow = null;
    target.txtAverageFlowTitle = null;
    target.txtAverageFlowUnit = null;
    target.txtAverageFlow = null;
  }
}
