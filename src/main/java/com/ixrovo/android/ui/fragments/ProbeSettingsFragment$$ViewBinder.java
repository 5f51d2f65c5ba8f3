/*
 * Attaches each view the probe settings screen needs to the matching fragment field, and detaches
 * them again. bind first lets the BaseFragment binder fill the fields it owns. It then looks up
 * each id in source through the ButterKnife Finder and casts the view to the field's declared
 * type. unbind lets the parent clear its fields, then nulls the same fields. A field added to the
 * fragment with @Bind needs a matching line in both bind and unbind, or it stays unset or keeps a
 * stale view.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

/**
 * The type parameter is bounded by ProbeSettingsFragment, so this binder can fill the fields of
 * that fragment or of any subclass of it.
 */
public class ProbeSettingsFragment$$ViewBinder<T extends ProbeSettingsFragment> extends BaseFragment$$ViewBinder<T> {
  /**
   * source is the root the Finder searches for ids, usually the fragment's inflated view. The
   * description strings name the target field, so a missing or wrongly typed view can be reported
   * against the field rather than the raw id.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binds first so the inherited fields are already set when the fragment's own
    // fields are filled.
    super.bind(finder, target, source);

    // One local is reused for every lookup; each pair of lines overwrites it before the next field
    // is assigned.
    View view;
    // findRequiredView is used for every field here, so every id must exist in the inflated
    // layout; none of these views is optional.
    view = finder.findRequiredView(source, R.id.grp_primary_measurement, "field 'grpPrimaryMeasurement'");
    target.grpPrimaryMeasurement = finder.castView(view, R.id.grp_primary_measurement, "field 'grpPrimaryMeasurement'");
    view = finder.findRequiredView(source, R.id.txt_primary_measurement_value, "field 'txtPrimaryMeasurementValue'");
    target.txtPrimaryMeasurementValue = finder.castView(view, R.id.txt_primary_measurement_value, "field 'txtPrimaryMeasurementValue'");
    // txtDisplayAndLoggingSetup is declared as a plain View, so the found view is assigned
    // directly with no castView step.
    view = finder.findRequiredView(source, R.id.txt_display_and_logging_setup, "field 'txtDisplayAndLoggingSetup'");
    target.txtDisplayAndLoggingSetup = view;
    // dividerKFactor and dividerDuctFlow are also plain View fields and need no cast; the fragment
    // only toggles their visibility.
    view = finder.findRequiredView(source, R.id.divider_k_factor, "field 'dividerKFactor'");
    target.dividerKFactor = view;
    view = finder.findRequiredView(source, R.id.txt_k_factor, "field 'txtKFactor'");
    target.txtKFactor = finder.castView(view, R.id.txt_k_factor, "field 'txtKFactor'");
    view = finder.findRequiredView(source, R.id.divider_duct_flow, "field 'dividerDuctFlow'");
    target.dividerDuctFlow = view;
    view = finder.findRequiredView(source, R.id.txt_duct_setup, "field 'txtDuctSetup'");
    target.txtDuctSetup = finder.castView(view, R.id.txt_duct_setup, "field 'txtDuctSetup'");
    view = finder.findRequiredView(source, R.id.txt_correction_and_offset, "field 'txtCorrectionAndOffset'");
    target.txtCorrectionAndOffset = finder.castView(view, R.id.txt_correction_and_offset, "field 'txtCorrectionAndOffset'");
    view = finder.findRequiredView(source, R.id.grp_sd_card, "field 'grpSdCard'");
    target.grpSdCard = finder.castView(view, R.id.grp_sd_card, "field 'grpSdCard'");
    // The id txt_sd_card_status feeds the field txtSdCardInserted, so the description names the
    // field and not the id.
    view = finder.findRequiredView(source, R.id.txt_sd_card_status, "field 'txtSdCardInserted'");
    target.txtSdCardInserted = finder.castView(view, R.id.txt_sd_card_status, "field 'txtSdCardInserted'");
    view = finder.findRequiredView(source, R.id.txt_sd_card_details, "field 'txtSdCardDetails'");
    target.txtSdCardDetails = finder.castView(view, R.id.txt_sd_card_details, "field 'txtSdCardDetails'");
    // imgSdCard is cast to ImageView because the fragment swaps its drawable.
    view = finder.findRequiredView(source, R.id.img_sd_card, "field 'imgSdCard'");
    target.imgSdCard = finder.castView(view, R.id.img_sd_card, "field 'imgSdCard'");
    view = finder.findRequiredView(source, R.id.grp_probe_name, "field 'grpProbeName'");
    target.grpProbeName = finder.castView(view, R.id.grp_probe_name, "field 'grpProbeName'");
    view = finder.findRequiredView(source, R.id.txt_probe_name_value, "field 'txtProbeNameValue'");
    target.txtProbeNameValue = finder.castView(view, R.id.txt_probe_name_value, "field 'txtProbeNameValue'");
    view = finder.findRequiredView(source, R.id.grp_battery_level, "field 'grpBatteryLevel'");
    target.grpBatteryLevel = finder.castView(view, R.id.grp_battery_level, "field 'grpBatteryLevel'");
    view = finder.findRequiredView(source, R.id.txt_battery_level_value, "field 'txtBatteryLevelValue'");
    target.txtBatteryLevelValue = finder.castView(view, R.id.txt_battery_level_value, "field 'txtBatteryLevelValue'");
    view = finder.findRequiredView(source, R.id.grp_time_constant, "field 'grpTimeConstant'");
    target.grpTimeConstant = finder.castView(view, R.id.grp_time_constant, "field 'grpTimeConstant'");
    view = finder.findRequiredView(source, R.id.txt_time_constant_value, "field 'txtTimeConstantValue'");
    target.txtTimeConstantValue = finder.castView(view, R.id.txt_time_constant_value, "field 'txtTimeConstantValue'");
    view = finder.findRequiredView(source, R.id.grp_lcd_scrolling, "field 'grpLcdScrolling'");
    target.grpLcdScrolling = finder.castView(view, R.id.grp_lcd_scrolling, "field 'grpLcdScrolling'");
    view = finder.findRequiredView(source, R.id.grp_lcd_sleep_time, "field 'grpLcdSleepTime'");
    target.grpLcdSleepTime = finder.castView(view, R.id.grp_lcd_sleep_time, "field 'grpLcdSleepTime'");
    view = finder.findRequiredView(source, R.id.txt_lcd_sleep_time_value, "field 'txtLcdSleepTimeValue'");
    target.txtLcdSleepTimeValue = finder.castView(view, R.id.txt_lcd_sleep_time_value, "field 'txtLcdSleepTimeValue'");
    view = finder.findRequiredView(source, R.id.grp_auto_shut_off_time, "field 'grpAutoShutOffTime'");
    target.grpAutoShutOffTime = finder.castView(view, R.id.grp_auto_shut_off_time, "field 'grpAutoShutOffTime'");
    view = finder.findRequiredView(source, R.id.txt_auto_shut_off_time_value, "field 'txtAutoShutOffTimeValue'");
    target.txtAutoShutOffTimeValue = finder.castView(view, R.id.txt_auto_shut_off_time_value, "field 'txtAutoShutOffTimeValue'");
    view = finder.findRequiredView(source, R.id.grp_certificate, "field 'grpCertificate'");
    target.grpCertificate = finder.castView(view, R.id.grp_certificate, "field 'grpCertificate'");
    view = finder.findRequiredView(source, R.id.txt_certificate, "field 'txtCertificate'");
    target.txtCertificate = finder.castView(view, R.id.txt_certificate, "field 'txtCertificate'");
  }

  /**
   * Clears every field bound in bind, in the same order, after the parent has cleared its own
   * fields. The fragment then holds no references to views of a destroyed layout. Code that runs
   * after unbind and reads these fields sees null.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.grpPrimaryMeasurement = null;
    target.txtPrimaryMeasurementValue = null;
    target.txtDisplayAndLoggingSetup = null;
    target.dividerKFactor = null;
    target.txtKFactor = null;
    target.dividerDuctFlow = null;
    target.txtDuctSetup = null;
    target.txtCorrectionAndOffset = null;
    target.grpSdCard = null;
    target.txtSdCardInserted = null;
    target.txtSdCardDetails = null;
    target.imgSdCard = null;
    target.grpProbeName = null;
    target.txtProbeNameValue = null;
    target.grpBatteryLevel = null;
    target.txtBatteryLevelValue = null;
    target.grpTimeConstant = null;
    target.txtTimeConstantValue = null;
    target.grpLcdScrolling = null;
    target.grpLcdSleepTime = null;
    target.txtLcdSleepTimeValue = null;
    target.grpAutoShutOffTime = null;
    target.txtAutoShutOffTimeValue = null;
    target.grpCertificate = null;
    target.txtCertificate = null;
  }
}
