/*
 * Connects a DuctTraverseLoggingSettingsFragment to its inflated layout through ButterKnife. bind
 * looks up each view by resource id and casts it into the matching fragment field. It also puts
 * click listeners on the tappable groups that call the fragment's handler methods, and unbind
 * drops the view references again. The base-class binder runs first in both directions, so fields
 * declared for BaseFragment are handled before the ones here. bind must run after the layout
 * exists, and the fields cleared by unbind stay null until the next bind.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import com.ixrovo.android.R;

/**
 * The type bound keeps target typed as the fragment or a subclass, so every field and handler
 * below is reachable without casts.
 */
public class DuctTraverseLoggingSettingsFragment$$ViewBinder<T extends DuctTraverseLoggingSettingsFragment> extends BaseFragment$$ViewBinder<T> {
    /**
     * Every lookup here is required: findRequiredView fails, citing the quoted description, when
     * the layout lacks that id. A renamed or removed id therefore stops binding instead of leaving
     * a null field behind.
     */
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.grp_duct_logging_settings, "field 'grpLoggingSettings'");
        // castView converts the found View to the field's declared type, here LinearLayout; the
        // description string only labels the failure message.
        target.grpLoggingSettings = finder.castView(view, R.id.grp_duct_logging_settings, "field 'grpLoggingSettings'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_test_id_value, "field 'txtTestIDValue'");
        target.txtTestIDValue = finder.castView(view, R.id.txt_duct_logging_test_id_value, "field 'txtTestIDValue'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_sampling_interval_value, "field 'txtSamplingIntervalValue'");
        target.txtSamplingIntervalValue = finder.castView(view, R.id.txt_duct_logging_sampling_interval_value, "field 'txtSamplingIntervalValue'");
        view = finder.findRequiredView(source, R.id.switch_duct_logging_view_before_saving, "field 'switchViewBeforeSaving'");
        target.switchViewBeforeSaving = finder.castView(view, R.id.switch_duct_logging_view_before_saving, "field 'switchViewBeforeSaving'");
        view = finder.findRequiredView(source, R.id.grp_duct_logging_probe, "field 'grpProbe'");
        target.grpProbe = finder.castView(view, R.id.grp_duct_logging_probe, "field 'grpProbe'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_probe_alias, "field 'txtProbeAlias'");
        target.txtProbeAlias = finder.castView(view, R.id.txt_duct_logging_probe_alias, "field 'txtProbeAlias'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_probe_serial, "field 'txtProbeSerial'");
        target.txtProbeSerial = finder.castView(view, R.id.txt_duct_logging_probe_serial, "field 'txtProbeSerial'");
        view = finder.findRequiredView(source, R.id.grp_duct_logging_probe_orientation, "field 'grpProbeOrientation'");
        target.grpProbeOrientation = finder.castView(view, R.id.grp_duct_logging_probe_orientation, "field 'grpProbeOrientation'");
        // This group is both stored in a field and made clickable, so its description names the
        // field and the handler together.
        view = finder.findRequiredView(source, R.id.grp_duct_logging_vertical_orientation, "field 'grpVerticalOrientation' and method 'onVerticalOrientationSelected'");
        target.grpVerticalOrientation = finder.castView(view, R.id.grp_duct_logging_vertical_orientation, "field 'grpVerticalOrientation'");
        // The debouncing listener drops clicks that arrive in quick succession, so a double tap
        // runs onVerticalOrientationSelected once. The anonymous class captures target, so the
        // view keeps the fragment reachable while the listener stays set.
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onVerticalOrientationSelected();
                    }
                });
        view = finder.findRequiredView(source, R.id.img_duct_logging_vertical_orientation, "field 'imgVerticalOrientation'");
        target.imgVerticalOrientation = finder.castView(view, R.id.img_duct_logging_vertical_orientation, "field 'imgVerticalOrientation'");
        view = finder.findRequiredView(source, R.id.grp_duct_logging_horizontal_orientation, "field 'grpHorizontalOrientation' and method 'onHorizontalOrientationSelected'");
        target.grpHorizontalOrientation = finder.castView(view, R.id.grp_duct_logging_horizontal_orientation, "field 'grpHorizontalOrientation'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onHorizontalOrientationSelected();
                    }
                });
        view = finder.findRequiredView(source, R.id.img_duct_logging_horizontal_orientation, "field 'imgHorizontalOrientation'");
        target.imgHorizontalOrientation = finder.castView(view, R.id.img_duct_logging_horizontal_orientation, "field 'imgHorizontalOrientation'");
        view = finder.findRequiredView(source, R.id.grp_duct_logging_probe_settings, "field 'grpProbeSettings'");
        target.grpProbeSettings = finder.castView(view, R.id.grp_duct_logging_probe_settings, "field 'grpProbeSettings'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_primary_measurement_value, "field 'txtPrimaryMeasurementValue'");
        target.txtPrimaryMeasurementValue = finder.castView(view, R.id.txt_duct_logging_primary_measurement_value, "field 'txtPrimaryMeasurementValue'");
        view = finder.findRequiredView(source, R.id.txt_duct_logging_battery_level_value, "field 'txtBatteryLevelValue'");
        target.txtBatteryLevelValue = finder.castView(view, R.id.txt_duct_logging_battery_level_value, "field 'txtBatteryLevelValue'");
        // From here on the groups are only click targets: no field receives them, so unbind has
        // nothing to clear for these five ids.
        view = finder.findRequiredView(source, R.id.grp_duct_logging_test_id, "method 'onTestIDClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onTestIDClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.grp_duct_logging_sampling_interval, "method 'onSamplingIntervalClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onSamplingIntervalClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.grp_duct_logging_select_new_probe_action, "method 'onSelectNewProbe'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onSelectNewProbe();
                    }
                });
        view = finder.findRequiredView(source, R.id.grp_duct_logging_primary_measurement, "method 'onPrimaryMeasurementClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onPrimaryMeasurementClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.grp_duct_logging_corrections_and_offset, "method 'onCorrectionsAndOffsetClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onCorrectionsAndOffsetClicked();
                    }
                });
    }

    /**
     * Only the fifteen fields assigned in bind are cleared; the click listeners set in bind stay
     * on their views.
     */
    @Override
    public void unbind(T target) {
        super.unbind(target);

        // Nulling releases the fragment's references to the old view tree once its views are
        // destroyed.
        target.grpLoggingSettings = null;
        target.txtTestIDValue = null;
        target.txtSamplingIntervalValue = null;
        target.switchViewBeforeSaving = null;
        target.grpProbe = null;
        target.txtProbeAlias = null;
        target.txtProbeSerial = null;
        target.grpProbeOrientation = null;
        target.grpVerticalOrientation = null;
        target.imgVerticalOrientation = null;
        target.grpHorizontalOrientation = null;
        target.imgHorizontalOrientation = null;
        target.grpProbeSettings = null;
        target.txtPrimaryMeasurementValue = null;
        target.txtBatteryLevelValue = null;
    }
}
