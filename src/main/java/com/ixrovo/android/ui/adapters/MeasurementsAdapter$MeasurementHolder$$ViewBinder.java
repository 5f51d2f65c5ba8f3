/*
 * Binds each view field of a MeasurementHolder to its view in the card layout through ButterKnife,
 * and clears those fields again on unbind. bind looks up every id with findRequiredView, which
 * fails with an error naming the field if the id is missing from the inflated layout. For typed
 * fields it then passes the view through castView, again with the field name for the error
 * message. unbind nulls the same set of fields so the holder stops referring to the card's views.
 * The two methods must list the same fields, so a new @Bind field in the holder needs an entry in
 * both.
 */
package com.ixrovo.android.ui.adapters;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.views.GaugeChartView;

/**
 * The type parameter lets the same binder serve the holder class or a subclass of it, and it
 * writes straight into the holder's package-private fields.
 */
public class MeasurementsAdapter$MeasurementHolder$$ViewBinder<T extends MeasurementsAdapter.MeasurementHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the card's root view passed to ButterKnife.bind in the holder constructor. Each pair
   * of lines finds one view and assigns it, and the order of the pairs does not matter.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_view, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.card_view, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.grp_collapsed_card, "field 'grpCollapsedCard'");
    target.grpCollapsedCard = finder.castView(view, R.id.grp_collapsed_card, "field 'grpCollapsedCard'");
    view = finder.findRequiredView(source, R.id.txt_device_name, "field 'txtDeviceName'");
    target.txtDeviceName = finder.castView(view, R.id.txt_device_name, "field 'txtDeviceName'");
    view = finder.findRequiredView(source, R.id.txt_device_serial, "field 'txtDeviceSerial'");
    target.txtDeviceSerial = finder.castView(view, R.id.txt_device_serial, "field 'txtDeviceSerial'");
    // The field viewDial is filled from the view_gauge_chart id, so renaming either side in the
    // layout or the holder has to keep this mapping in step.
    view = finder.findRequiredView(source, R.id.view_gauge_chart, "field 'viewDial'");
    target.viewDial = finder.castView(view, R.id.view_gauge_chart, "field 'viewDial'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure, "field 'txtPrimaryMeasure'");
    target.txtPrimaryMeasure = finder.castView(view, R.id.txt_primary_measure, "field 'txtPrimaryMeasure'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure_unit, "field 'txtPrimaryUnit'");
    target.txtPrimaryUnit = finder.castView(view, R.id.txt_primary_measure_unit, "field 'txtPrimaryUnit'");
    view = finder.findRequiredView(source, R.id.txt_correction_offset, "field 'txtCorrectionOffset'");
    target.txtCorrectionOffset = finder.castView(view, R.id.txt_correction_offset, "field 'txtCorrectionOffset'");
    view = finder.findRequiredView(source, R.id.txt_correction_offset_collapsed, "field 'txtCorrectionOffsetCollapsed'");
    target.txtCorrectionOffsetCollapsed = finder.castView(view, R.id.txt_correction_offset_collapsed, "field 'txtCorrectionOffsetCollapsed'");
    view = finder.findRequiredView(source, R.id.img_sd_card, "field 'imgSdCard'");
    target.imgSdCard = finder.castView(view, R.id.img_sd_card, "field 'imgSdCard'");
    view = finder.findRequiredView(source, R.id.img_battery, "field 'imgBattery'");
    target.imgBattery = finder.castView(view, R.id.img_battery, "field 'imgBattery'");
    view = finder.findRequiredView(source, R.id.img_primary, "field 'imgPrimary'");
    target.imgPrimary = finder.castView(view, R.id.img_primary, "field 'imgPrimary'");
    view = finder.findRequiredView(source, R.id.img_settings, "field 'imgSettings'");
    target.imgSettings = finder.castView(view, R.id.img_settings, "field 'imgSettings'");
    view = finder.findRequiredView(source, R.id.grp_top_bar, "field 'grpTopBar'");
    // grpTopBar and imgTarget are declared as plain View in the holder, so the found view is
    // assigned without a castView step. The same applies to imgTarget below.
    target.grpTopBar = view;
    view = finder.findRequiredView(source, R.id.img_target, "field 'imgTarget'");
    target.imgTarget = view;
    view = finder.findRequiredView(source, R.id.txt_target, "field 'txtTarget'");
    target.txtTarget = finder.castView(view, R.id.txt_target, "field 'txtTarget'");
    view = finder.findRequiredView(source, R.id.txt_duct, "field 'txtDuct'");
    target.txtDuct = finder.castView(view, R.id.txt_duct, "field 'txtDuct'");
    view = finder.findRequiredView(source, R.id.img_duct, "field 'imgDuct'");
    target.imgDuct = finder.castView(view, R.id.img_duct, "field 'imgDuct'");
    view = finder.findRequiredView(source, R.id.grp_secondary_measurements, "field 'grpSecondaryMeasurements'");
    target.grpSecondaryMeasurements = finder.castView(view, R.id.grp_secondary_measurements, "field 'grpSecondaryMeasurements'");
    view = finder.findRequiredView(source, R.id.grp_card_expanded, "field 'grpExpandedCard'");
    target.grpExpandedCard = finder.castView(view, R.id.grp_card_expanded, "field 'grpExpandedCard'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure_collapsed, "field 'txtPrimaryMeasureCollapsed'");
    target.txtPrimaryMeasureCollapsed = finder.castView(view, R.id.txt_primary_measure_collapsed, "field 'txtPrimaryMeasureCollapsed'");
    view = finder.findRequiredView(source, R.id.txt_primary_measure_unit_collapsed, "field 'txtPrimaryUnitCollapsed'");
    target.txtPrimaryUnitCollapsed = finder.castView(view, R.id.txt_primary_measure_unit_collapsed, "field 'txtPrimaryUnitCollapsed'");
    view = finder.findRequiredView(source, R.id.img_primary_collapsed, "field 'imgPrimaryCollapsed'");
    target.imgPrimaryCollapsed = finder.castView(view, R.id.img_primary_collapsed, "field 'imgPrimaryCollapsed'");
    view = finder.findRequiredView(source, R.id.img_battery_collapsed, "field 'imgBatteryCollapsed'");
    target.imgBatteryCollapsed = finder.castView(view, R.id.img_battery_collapsed, "field 'imgBatteryCollapsed'");
    view = finder.findRequiredView(source, R.id.img_expand, "field 'imgExpand'");
    target.imgExpand = finder.castView(view, R.id.img_expand, "field 'imgExpand'");
  }

  /**
   * Clears every field that bind set. After this the holder's view fields are null, so no holder
   * method that touches a view may run until bind is called again.
   */
  @Override public void unbind(T target) {
    target.cardView = null;
    target.grpCollapsedCard = null;
    target.txtDeviceName = null;
    target.txtDeviceSerial = null;
    target.viewDial = null;
    target.txtPrimaryMeasure = null;
    target.txtPrimaryUnit = null;
    target.txtCorrectionOffset = null;
    target.txtCorrectionOffsetCollapsed = null;
    target.imgSdCard = null;
    target.imgBattery = null;
    target.imgPrimary = null;
    target.imgSettings = null;
    target.grpTopBar = null;
    target.imgTarget = null;
    target.txtTarget = null;
    target.txtDuct = null;
    target.imgDuct = null;
    target.grpSecondaryMeasurements = null;
    target.grpExpandedCard = null;
    target.txtPrimaryMeasureCollapsed = null;
    target.txtPrimaryUnitCollapsed = null;
    target.imgPrimaryCollapsed = null;
    target.imgBatteryCollapsed = null;
    target.imgExpand = null;
  }
}
