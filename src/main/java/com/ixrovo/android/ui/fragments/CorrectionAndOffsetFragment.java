/*
 * Lets the user view and change a probe's three unitless correction factors (pitot velocity, pitot
 * flow, flow) and three offsets (temperature, relative humidity, barometric pressure). Setup takes
 * the probe from ProbeHolder and resolves the user's preferred units. It fills the rows from the
 * probe data converted into those units, hides rows the probe model does not use, and greys the
 * values when the license lacks the feature. Tapping a row opens a range-limited entry dialog.
 * Saving or resetting updates the cached field, the probe data and the text, then starts a task
 * that writes the configuration to the probe. Two seconds later the probe data is checked against
 * the cached fields.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.MinMaxResult;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.ui.BaseActivity;
import com.ixrovo.android.ui.DuctTraverseLoggingSettingsActivity;
import com.ixrovo.android.ui.views.LimitedNumberEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DuctTraverseLoggingSettingsCallback;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.OffsetMinMax;
import com.ixrovo.android.utils.UnitConverter;
import com.ixrovo.android.utils.UserPrefs;

import java.util.List;

/**
 * Shows and edits the correction factors and offsets of a probe.
 */
public class CorrectionAndOffsetFragment extends BaseFragment {

    /**
     * The companion view binder sets these fields when it binds and nulls them when it unbinds, so
     * they hold views only between those two calls.
     */
    @Bind(R.id.grp_correction) ViewGroup grpCorrection;
    @Bind(R.id.grp_pitot_probe_velocity) ViewGroup grpPitotProbeVelocity;
    @Bind(R.id.txt_pitot_probe_velocity) TextView txtPitotProbeVelocity;
    @Bind(R.id.grp_flow) ViewGroup grpFlow;
    @Bind(R.id.txt_flow) TextView txtFlow;
    @Bind(R.id.grp_pitot_flow) ViewGroup grpPitotFlow;
    @Bind(R.id.txt_pitot_flow) TextView txtPitotFlow;
    @Bind(R.id.grp_temperature) ViewGroup grpTemperature;
    @Bind(R.id.txt_temperature) TextView txtTemperature;
    @Bind(R.id.temperature_divider) View temperatureDivider;
    @Bind(R.id.grp_relative_humidity) ViewGroup grpRelativeHumidity;
    @Bind(R.id.txt_relative_humidity) TextView txtRelativeHumidity;
    @Bind(R.id.humidity_divider) View humidityDivider;
    @Bind(R.id.grp_barometric_pressure) ViewGroup grpBarometricPressure;
    @Bind(R.id.txt_barometric_pressure) TextView txtBarometricPressure;
    @Bind(R.id.progress_bar) View progressBar;

    /**
     * Bounds given to the entry dialog for all three correction factors. The same numbers are
     * interpolated into the dialog's error message.
     */
    private final static double CORRECTION_MIN = 0.5;
    private final static double CORRECTION_MAX = 1.5;
    /**
     * Values written on Reset: DEFAULT_CORRECTION for the factors, and DEFAULT_OFFSET for the
     * offsets, where it is also the centre passed to OffsetMinMax.
     */
    public final static double DEFAULT_CORRECTION = 1.0;
    public final static double DEFAULT_OFFSET = 0.0;
    /**
     * Decimal places for unitless correction factors. When the unit is -1, getPrecision also
     * passes it in the unit position.
     */
    public static final int CORRECTION_PRECISION = 2;
    /**
     * Milliseconds checkConfigApplied waits before comparing the probe data with the cached
     * fields.
     */
    public final static int CHECK_CONFIG_DELAY = 2000;

    public static final String TAG = "CorrectionAndOffsetFrag";

    private LimitedNumberEntryDialog editDialog;
    /**
     * Cached values shown in the rows. The factors have no unit. The offsets are kept in the
     * user's preferred unit, while probeData holds them in the stored form, so each save converts
     * before writing and checkConfigApplied converts back before comparing.
     */
    private double pitotVelocityCorrectionNoUnit;
    private double pitotFlowCorrectionNoUnit;
    private double flowCorrectionNoUnit;
    private double temperatureOffsetInUserUnit;
    private double relativeHumidityOffsetInUserUnit;
    private double barometricPressureOffsetInUserUnit;
    /**
     * Unit codes resolved by initUnits from the user's preferences, falling back to 4 and 6 when
     * the preference array is too short.
     */
    private int temperatureUnit;
    private int barometricPressureUnit;
    /**
     * Taken from the model of the probe in the arguments. It decides whether checkConfigApplied
     * compares the pitot flow correction or the flow correction.
     */
    private boolean isAP800Probe;
    /**
     * True only when the arguments carry EXTRA_IS_DUCT_TRAVERSE set to true. It turns on the
     * options menu, the probe title in the action bar and the back-press callback.
     */
    private boolean isDuctTest = false;
    private ProbeController probeController;
    /**
     * License flag. When false, the values are greyed and every row tap shows an error instead of
     * opening the dialog.
     */
    private boolean featureEnabled;
    /**
     * The probe instance every save changes through addCorrection and that the save task passes to
     * the controller. It stays null if the arguments do not hold a probe.
     */
    private ProbeData probeData;

    public static final String EXTRA_IS_DUCT_TRAVERSE = "extra_is_duct_traverse";

    /**
     * Set in onAttach only when the host is DuctTraverseLoggingSettingsActivity; otherwise it
     * stays null and onBackPressed skips it.
     */
    DuctTraverseLoggingSettingsCallback ductTraverseLoggingSettingsCallback;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_correction_and_offset;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires that activity class to implement DuctTraverseLoggingSettingsCallback;
        // if it does not, a ClassCastException is thrown here.
        if (context instanceof DuctTraverseLoggingSettingsActivity) {
            ductTraverseLoggingSettingsCallback = (DuctTraverseLoggingSettingsCallback) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.corrections_and_offsets);

        // In duct traverse mode the action bar shows the probe alias with the serial number as
        // subtitle, in place of the title set just above. The casts assume the host is a
        // BaseActivity that has a support action bar.
        if (isDuctTest && probeData != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(probeData.getDeviceAlias());
            ((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(probeData.getSerialNumber());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced without a null check, so the fragment must be created
        // with an arguments bundle.
        if (getArguments().containsKey(EXTRA_IS_DUCT_TRAVERSE)) {
            isDuctTest = getArguments().getBoolean(EXTRA_IS_DUCT_TRAVERSE, false);
            if (isDuctTest) {
                // The options menu, and with it onCreateOptionsMenu, is requested only in duct
                // traverse mode.
                setHasOptionsMenu(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hide the next button
        if (getActivity() instanceof DuctTraverseLoggingSettingsActivity) {
            // findItem returns null when the menu has no action_next item, so this relies on the
            // host's menu defining it.
            menu.findItem(R.id.action_next).setVisible(false);
        }
    }

    @Override
    protected void initFields() {
        super.initFields();

        probeController = ProbeController.getInstance(getActivity());

        initUnits();

        // Read once here; a license change while the fragment exists is not seen until initFields
        // runs again.
        featureEnabled = UserPrefs.getActiveLicense(getContext()).getDisplayCorrectionOffset();

        if (getArguments() != null && getArguments().containsKey("probeData")) {
            ProbeData probe = getArguments().getParcelable("probeData");
            if (probe != null) {
                // Saves go to the instance ProbeHolder returns for the parcelled probe's device
                // address, not to the probe read from the arguments. The AP800 check, however,
                // uses the model of the parcelled probe.
                probeData = ProbeHolder.getProbe(probe.getDeviceAddress());
                isAP800Probe = probe.getModel().equals("AP800");
            } else {
                // Reached when the bundle maps probeData to null; the probeData field then stays
                // null.
                Log.e(TAG, "No probe was found in ProbeHolder singleton");
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // In duct traverse mode the host is told to remove this probe-specific fragment before the
        // default back handling runs.
        if (isDuctTest) {
            if (ductTraverseLoggingSettingsCallback != null) {
                ductTraverseLoggingSettingsCallback.onRemoveProbeRelatedSettingsFragment();
            }
        }
        return super.onBackPressed();
    }

    /**
     * The preferred-unit array is indexed by a type's position in MeasurementTypes.getAllTypes(),
     * not by the type code itself. For example, if type 2 sits at position 1 and the array has a
     * single entry, 1 < 1 fails and temperatureUnit falls back to 4.
     */
    private void initUnits() {
        List<Integer> typeList = MeasurementTypes.getAllTypes();
        int temperatureUom = typeList.indexOf(2);
        int barometricUom = typeList.indexOf(5);

        if (temperatureUom < UserPrefs.getPreferredUoM(getActivity()).length) {
            temperatureUnit = UserPrefs.getPreferredUoM(getActivity())[temperatureUom];
        } else {
            temperatureUnit = 4;
        }
        // Same lookup for the position of type 5, falling back to 6 when that position is past the
        // end of the array.
        if (barometricUom < UserPrefs.getPreferredUoM(getActivity()).length) {
            barometricPressureUnit = UserPrefs.getPreferredUoM(getActivity())[barometricUom];
        } else {
            barometricPressureUnit = 6;
        }
    }

    @Override
    protected void initViews() {
        // Values load only from a connected probe. Otherwise the six cached fields keep their
        // initial 0.0 and the text views keep the layout's text.
        if (null != probeData && probeData.getIsConnected()) {
            // Factors are unitless and copied as read: key 10 for pitot velocity, 9 for pitot flow
            // and 8 for flow. The listeners and checkConfigApplied use the same keys.
            pitotVelocityCorrectionNoUnit =
                    probeData.getCorrection((byte) 10);
            pitotFlowCorrectionNoUnit =
                    probeData.getCorrection((byte) 9);
            flowCorrectionNoUnit =
                    probeData.getCorrection((byte) 8);
            // The stored temperature offset goes through the offset-specific conversion into the
            // preferred unit. onSave applies the reverse conversion.
            temperatureOffsetInUserUnit =
                    UnitConverter.convertTemperatureOffsetFromCanonical(
                            probeData.getCorrection((byte) 2),
                            (byte)temperatureUnit);
            // Humidity is taken as stored and later labelled with unit code 5, the unit the
            // humidity dialog also uses.
            relativeHumidityOffsetInUserUnit =
                    probeData.getCorrection((byte) 3);
            // Pressure is converted from unit code 6 to the preferred unit for measurement type 5;
            // onSave converts in the opposite direction.
            barometricPressureOffsetInUserUnit =
                    UnitConverter.convert(
                            probeData.getCorrection((byte) 5),
                            (byte) 6,
                            (byte)barometricPressureUnit,
                            (byte) 5);

            // Factors are shown with CORRECTION_PRECISION decimals and no unit. Offsets go through
            // formatMeasurementValue, which appends the unit text.
            txtPitotProbeVelocity.setText(FloatUtils.formatNumberWithLocale(pitotVelocityCorrectionNoUnit,
                    CORRECTION_PRECISION));
            txtFlow.setText(FloatUtils.formatNumberWithLocale(flowCorrectionNoUnit,
                    CORRECTION_PRECISION));

            txtPitotFlow.setText(FloatUtils.formatNumberWithLocale(pitotFlowCorrectionNoUnit,
                    CORRECTION_PRECISION));
            txtTemperature.setText(formatMeasurementValue(temperatureOffsetInUserUnit, 2,
                    temperatureUnit));
            txtRelativeHumidity.setText(formatMeasurementValue(relativeHumidityOffsetInUserUnit, 3,
                    5));
            txtBarometricPressure.setText(formatMeasurementValue(barometricPressureOffsetInUserUnit,
                    5, barometricPressureUnit));
        }

        // This call is not inside the connection check and reads probeData.getModel(), so
        // probeData must be non-null whenever initViews runs.
        hideIrrelevantViews();

        // Greying only changes the text colour. The rows stay clickable, and each listener checks
        // featureEnabled itself.
        if (!featureEnabled) {
            greyOutFields();
        }
    }

    private void greyOutFields() {
        txtPitotProbeVelocity.setTextColor(getResources().getColor(R.color.grey_b3));
        txtFlow.setTextColor(getResources().getColor(R.color.grey_b3));
        txtPitotFlow.setTextColor(getResources().getColor(R.color.grey_b3));
        txtTemperature.setTextColor(getResources().getColor(R.color.grey_b3));
        txtRelativeHumidity.setTextColor(getResources().getColor(R.color.grey_b3));
        txtBarometricPressure.setTextColor(getResources().getColor(R.color.grey_b3));
    }

    /**
     * Models not listed keep every row. TH-S hides the whole correction group. AP800 hides
     * temperature, humidity and flow. The VTH models hide the two pitot rows, and the VT models
     * also hide humidity. The temperature and humidity groups hide their dividers along with them.
     */
    private void hideIrrelevantViews() {
        switch (probeData.getModel()) {
            case "TH-S":
                grpCorrection.setVisibility(View.GONE);
                break;
            case "AP800":
                grpTemperature.setVisibility(View.GONE);
                temperatureDivider.setVisibility(View.GONE);
                grpRelativeHumidity.setVisibility(View.GONE);
                humidityDivider.setVisibility(View.GONE);
                grpFlow.setVisibility(View.GONE);
                break;
            case "VTH-A":
            case "VTH-S":
                grpPitotProbeVelocity.setVisibility(View.GONE);
                grpPitotFlow.setVisibility(View.GONE);
                break;
            case "VT-A":
            case "VT-S":
                grpPitotProbeVelocity.setVisibility(View.GONE);
                grpPitotFlow.setVisibility(View.GONE);
                grpRelativeHumidity.setVisibility(View.GONE);
                humidityDivider.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListeners() {
        // Every row follows the same pattern. Without the license an error is shown. Otherwise any
        // alert is dismissed and a LimitedNumberEntryDialog opens, prefilled with the cached value
        // and limited to a range. After Save or Reset the dialog stays open until the save task's
        // onPostExecute dismisses it. Cancel only closes it and leaves all values unchanged.
        grpPitotProbeVelocity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    // Factors use the fixed 0.5 to 1.5 range. A unit of -1 tells
                    // getPreviousSavedValue and getPrecision that the value has no unit.
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.correction_factor_value),
                            getString(R.string.pitot_probe_velocity),
                            getString(R.string.dialog_correction_factor_message,
                                    getString(R.string.pitot_probe_velocity)),
                            getPreviousSavedValue(-1, 10, pitotVelocityCorrectionNoUnit),
                            CORRECTION_MIN, CORRECTION_MAX,
                            getPrecision(-1, 10),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    CORRECTION_MIN, CORRECTION_MAX), true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double correctionFactor) {
                                    // The cached field must change before the task starts, because
                                    // checkConfigApplied later compares it with what probeData
                                    // holds.
                                    pitotVelocityCorrectionNoUnit = correctionFactor;

                                    // The float cast is why checkConfigApplied rounds both sides:
                                    // 1.23 stored as a float reads back as about
                                    // 1.2300000190734863, which would differ from the double 1.23.
                                    probeData.addCorrection(
                                            (byte) 10,
                                            (float)pitotVelocityCorrectionNoUnit);
                                    txtPitotProbeVelocity.setText(
                                            FloatUtils.formatNumberWithLocale(pitotVelocityCorrectionNoUnit,
                                                    getPrecision(-1, 10)));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    pitotVelocityCorrectionNoUnit = DEFAULT_CORRECTION;

                                    probeData.addCorrection(
                                            (byte) 10,
                                            (float)pitotVelocityCorrectionNoUnit);
                                    // On reset the text is formatted by getPreviousSavedValue with
                                    // CORRECTION_PRECISION decimals, whereas onSave formats with
                                    // getPrecision(-1, 10).
                                    txtPitotProbeVelocity.setText(
                                            getPreviousSavedValue(-1, 10,
                                                    pitotVelocityCorrectionNoUnit));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
        // Same flow as the pitot velocity row, with correction key 9 and the pitot flow field and
        // text.
        grpPitotFlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.correction_factor_value),
                            getString(R.string.pitot_flow),
                            getString(R.string.dialog_correction_factor_message,
                                    getString(R.string.pitot_flow)),
                            getPreviousSavedValue(-1, 9, pitotFlowCorrectionNoUnit),
                            CORRECTION_MIN, CORRECTION_MAX,
                            getPrecision(-1, 9),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    CORRECTION_MIN, CORRECTION_MAX), true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double correctionFactor) {
                                    pitotFlowCorrectionNoUnit = correctionFactor;

                                    probeData.addCorrection(
                                            (byte) 9,
                                            (float)pitotFlowCorrectionNoUnit);
                                    txtPitotFlow.setText(
                                            FloatUtils.formatNumberWithLocale(pitotFlowCorrectionNoUnit,
                                                    getPrecision(-1, 9)));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    pitotFlowCorrectionNoUnit = DEFAULT_CORRECTION;

                                    probeData.addCorrection(
                                            (byte) 9,
                                            (float)pitotFlowCorrectionNoUnit);
                                    txtPitotFlow.setText(
                                            getPreviousSavedValue(-1, 9,
                                                    pitotFlowCorrectionNoUnit));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
        // Same flow as the pitot velocity row, with correction key 8 and the flow field and text.
        grpFlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.correction_factor_value),
                            getString(R.string.flow),
                            getString(R.string.dialog_correction_factor_message,
                                    getString(R.string.flow)),
                            getPreviousSavedValue(-1, 8, flowCorrectionNoUnit),
                            CORRECTION_MIN, CORRECTION_MAX,
                            getPrecision(-1, 8),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    CORRECTION_MIN, CORRECTION_MAX), true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double correctionFactor) {
                                    flowCorrectionNoUnit = correctionFactor;

                                    probeData.addCorrection(
                                            (byte) 8,
                                            (float)flowCorrectionNoUnit);
                                    txtFlow.setText(
                                            FloatUtils.formatNumberWithLocale(flowCorrectionNoUnit,
                                                    getPrecision(-1, 8)));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    flowCorrectionNoUnit = DEFAULT_CORRECTION;

                                    probeData.addCorrection(
                                            (byte) 8,
                                            (float)flowCorrectionNoUnit);
                                    txtFlow.setText(
                                            getPreviousSavedValue(-1, 8,
                                                    flowCorrectionNoUnit));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
        grpTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    // An offset's range comes from OffsetMinMax, around DEFAULT_OFFSET for the
                    // measurement type in the user's unit. The same limits fill the dialog's error
                    // message.
                    MinMaxResult temperatureOffsetResult = OffsetMinMax.getOffsetRangeResult(DEFAULT_OFFSET,
                            (byte) 2, (byte)temperatureUnit);
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.offset_value),
                            getString(R.string.temperature),
                            getString(R.string.dialog_offset_factor_message,
                                    getString(R.string.temperature),
                                    MeasurementUtils.getMeasurementUnitFromCode(temperatureUnit, getActivity())),
                            getPreviousSavedValue(temperatureUnit, 2,
                                    temperatureOffsetInUserUnit),
                            temperatureOffsetResult.getMin(),
                            temperatureOffsetResult.getMax(),
                            getPrecision(temperatureUnit, 2),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    temperatureOffsetResult.getMin(), temperatureOffsetResult.getMax()),
                            true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double offset) {
                                    /*
                                     * Convert the user input to canonical, as this is how the offset
                                     * is stored in the probe data
                                     */
                                    double offsetInCanonical = UnitConverter.convertTemperatureOffsetToCanonical(
                                            offset, (byte) temperatureUnit);
                                    // The cached field keeps the value as entered in the user's
                                    // unit; only probeData receives the converted value.
                                    temperatureOffsetInUserUnit = offset;
                                    probeData.addCorrection(
                                            (byte) 2,
                                            (float)offsetInCanonical);
                                    txtTemperature.setText(
                                            formatMeasurementValue(temperatureOffsetInUserUnit,
                                                    2, temperatureUnit));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    // Reset writes DEFAULT_OFFSET to probeData as it is, without
                                    // the canonical conversion used in onSave.
                                    temperatureOffsetInUserUnit = DEFAULT_OFFSET;
                                    probeData.addCorrection(
                                            (byte) 2,
                                            (float)temperatureOffsetInUserUnit);

                                    txtTemperature.setText(
                                            formatMeasurementValue(temperatureOffsetInUserUnit,
                                                    2, (byte)temperatureUnit));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
        grpRelativeHumidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    // Humidity always uses unit code 5 here rather than a user preference, both
                    // for the range and for the unit label.
                    MinMaxResult relativeHumidityOffsetResult = OffsetMinMax.getOffsetRangeResult(DEFAULT_OFFSET,
                            (byte) 3, (byte) 5);
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.offset_value),
                            getString(R.string.relative_humidity),
                            getString(R.string.dialog_offset_factor_message,
                                    getString(R.string.relative_humidity),
                                    MeasurementUtils.getMeasurementUnitFromCode(5, getActivity())),
                            getPreviousSavedValue(5, 3,
                                    relativeHumidityOffsetInUserUnit),
                            relativeHumidityOffsetResult.getMin(),
                            relativeHumidityOffsetResult.getMax(),
                            getPrecision(5, 3),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    relativeHumidityOffsetResult.getMin(), relativeHumidityOffsetResult.getMax()),
                            true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double offset) {
                                    relativeHumidityOffsetInUserUnit = offset;
                                    // Saving converts from unit code 5 to canonical for type 3.
                                    // initViews, by contrast, shows the stored humidity without
                                    // converting it.
                                    double offsetInPct = UnitConverter.convertToCanonical(offset,
                                            (byte) 5, (byte) 3);
                                    probeData.addCorrection(
                                            (byte) 3,
                                            (float)offsetInPct);
                                    txtRelativeHumidity.setText(
                                            formatMeasurementValue(relativeHumidityOffsetInUserUnit,
                                                    3, 5));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    relativeHumidityOffsetInUserUnit = DEFAULT_OFFSET;
                                    probeData.addCorrection(
                                            (byte) 3,
                                            (float)relativeHumidityOffsetInUserUnit);

                                    txtRelativeHumidity.setText(
                                            formatMeasurementValue(relativeHumidityOffsetInUserUnit,
                                                    3, 5));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
        grpBarometricPressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!featureEnabled) {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                } else {
                    dismissAlert();
                    // The range is computed in the user's pressure unit, so the limits match the
                    // numbers the user types.
                    MinMaxResult barPressureOffsetResult = OffsetMinMax.getOffsetRangeResult(DEFAULT_OFFSET,
                            (byte) 5, (byte)barometricPressureUnit);
                    editDialog = new LimitedNumberEntryDialog(getContext(),
                            getString(R.string.offset_value),
                            getString(R.string.barometric_pressure),
                            getString(R.string.dialog_offset_factor_message,
                                    getString(R.string.barometric_pressure),
                                    MeasurementUtils.getMeasurementUnitFromCode(barometricPressureUnit, getActivity())),
                            getPreviousSavedValue(barometricPressureUnit, 5,
                                    barometricPressureOffsetInUserUnit),
                            barPressureOffsetResult.getMin(),
                            barPressureOffsetResult.getMax(),
                            getPrecision(barometricPressureUnit, 5),
                            getString(R.string.dialog_correction_and_offset_error_message,
                                    barPressureOffsetResult.getMin(), barPressureOffsetResult.getMax()),
                            true,
                            new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onCancel() {
                                    dismissEditDialog();
                                }

                                @Override
                                public void onSave(double offset) {
                                    /*
                                     * Convert the user input to H2O, as this is how the offset
                                     * is stored in the probe data
                                     */
                                    double offsetInH2O = UnitConverter.convert(offset,
                                            (byte) barometricPressureUnit, (byte) 6, (byte) 5);
                                    // As with temperature, the cached field stays in the user's
                                    // unit while probeData gets the converted value.
                                    barometricPressureOffsetInUserUnit = offset;
                                    probeData.addCorrection(
                                            (byte) 5,
                                            (float)offsetInH2O);
                                    txtBarometricPressure.setText(
                                            formatMeasurementValue(barometricPressureOffsetInUserUnit,
                                                    5,
                                                    barometricPressureUnit));

                                    saveSettingsToTheProbeAsync();
                                }

                                @Override
                                public void onReset() {
                                    // As with temperature, reset stores DEFAULT_OFFSET directly
                                    // without converting it.
                                    barometricPressureOffsetInUserUnit = DEFAULT_OFFSET;
                                    probeData.addCorrection(
                                            (byte) 5,
                                            (float)barometricPressureOffsetInUserUnit);
                                    txtBarometricPressure.setText(
                                            formatMeasurementValue(barometricPressureOffsetInUserUnit,
                                                    5,
                                                    barometricPressureUnit));

                                    saveSettingsToTheProbeAsync();
                                }
                            });
                    editDialog.show();
                }
            }
        });
    }

    /**
     * Builds a task that checks once whether ProbeHolder still has the probe, and passes probeData
     * to writeAdvancedProbeConfiguration only if it does. Afterwards it closes the dialog and
     * either reports a disconnected probe or schedules checkConfigApplied. All six listeners use
     * it after both Save and Reset.
     */
    private void saveSettingsToTheProbeAsync() {
        new AutoAsyncTask<Void, Void, Void>(false) {
            private boolean probeConnected;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Read once, before the background step, so that doInBackground and onPostExecute
                // act on the same answer.
                probeConnected = ProbeHolder.hasProbe(probeData);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (probeConnected) {
                    probeController.writeAdvancedProbeConfiguration(probeData);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The dialog is dismissed here whatever the outcome, so it also closes when the
                // probe turned out to be disconnected.
                dismissEditDialog();
                if (!probeConnected) {
                    showError(getString(R.string.error_probe_disconnected));
                } else {
                    checkConfigApplied();
                }
            }
        };
    }

    /**
     * Formats the value that prefills the dialog and the factor text on Reset. A measUnit of -1
     * marks a unitless factor, formatted with CORRECTION_PRECISION decimals. Any other unit goes
     * through the measurement formatter for measType and that unit, without a unit label.
     */
    private String getPreviousSavedValue(int measUnit, int measType, double value) {
        String previousInput;

        if (measUnit == -1) {
            previousInput = FloatUtils.formatNumberWithLocale(value, CORRECTION_PRECISION);
        } else {
            previousInput = MeasurementUtils.getFormattedMeasurementString(
                    value, measType, measUnit);
        }
        return previousInput;
    }

    /**
     * For unitless factors (-1), CORRECTION_PRECISION is passed where a unit code normally goes.
     * The result is whatever MeasurementUtils.getPrecision returns for that pair, for example (10,
     * 2) for pitot velocity.
     */
    private int getPrecision(int measUnit, int measType) {
        int precision;
        if (measUnit == -1) {
            precision = MeasurementUtils.getPrecision(measType, CORRECTION_PRECISION);
        } else {
            precision = MeasurementUtils.getPrecision(measType, measUnit);
        }
        return precision;
    }

    /**
     * After a delay, compares the rounded corrections and offsets held by the probe data with the
     * rounded values entered by the user and shows an error if they differ.
     */
    private void checkConfigApplied() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. Here it is called from the save task's onPostExecute.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the six values back from probeData with the same conversions as initViews,
                // so both sides of each comparison are in the user's units.
                double pitotVelocityCorrection =
                        probeData.getCorrection((byte) 10);
                double pitotFlowCorrection =
                        probeData.getCorrection((byte) 9);
                double flowCorrection =
                        probeData.getCorrection((byte) 8);
                double temperatureOffset = UnitConverter.convertTemperatureOffsetFromCanonical(
                        probeData.getCorrection((byte) 2),
                        (byte)temperatureUnit);
                double relativeHumidityOffset =
                        probeData.getCorrection((byte) 3);
                double barPressureOffset = UnitConverter.convert(
                        probeData.getCorrection((byte) 5),
                        (byte) 6, (byte)barometricPressureUnit, (byte) 5);
                // Factors are rounded to two places, the same count as CORRECTION_PRECISION.
                // Offsets are rounded per measurement type and unit.
                double probeVelocityCorrectionPrecision =
                        MeasurementUtils.getRoundedValue(pitotVelocityCorrection, 2);
                double pitotFlowCorrectionPrecision =
                        MeasurementUtils.getRoundedValue(pitotFlowCorrection, 2);
                double flowCorrectionPrecision =
                        MeasurementUtils.getRoundedValue(flowCorrection, 2);
                double temperatureOffsetPrecision = MeasurementUtils.getRoundedMeasurement(
                        temperatureOffset, 2, (byte) temperatureUnit);
                double rHOffsetPrecision = MeasurementUtils.getRoundedMeasurement(
                        relativeHumidityOffset, 3, 5);
                double barPressureOffsetPrecision = MeasurementUtils.getRoundedMeasurement(
                        barPressureOffset, 5, (byte)barometricPressureUnit);

                // Each pair goes through identical rounding, so the float stored by addCorrection
                // cannot by itself cause a mismatch. Only one of pitot flow and flow is checked,
                // chosen by isAP800Probe. The error appears only if the fragment is still added,
                // since this runs two seconds after the save.
                if ((
                        (MeasurementUtils.getRoundedValue(pitotVelocityCorrectionNoUnit, 2)
                                != probeVelocityCorrectionPrecision)
                        || (isAP800Probe && MeasurementUtils.getRoundedValue(pitotFlowCorrectionNoUnit, 2)
                                != pitotFlowCorrectionPrecision)
                        || (!isAP800Probe && MeasurementUtils.getRoundedValue(flowCorrectionNoUnit, 2)
                                != flowCorrectionPrecision)
                        || MeasurementUtils.getRoundedMeasurement(temperatureOffsetInUserUnit, 2, temperatureUnit)
                        != temperatureOffsetPrecision
                        || MeasurementUtils.getRoundedMeasurement(relativeHumidityOffsetInUserUnit,
                        3, 5)
                        != rHOffsetPrecision
                        || MeasurementUtils.getRoundedMeasurement(barometricPressureOffsetInUserUnit,
                        5, (byte)barometricPressureUnit)
                        != barPressureOffsetPrecision
                        ) && isAdded()) {
                    showError(getString(R.string.error_update_correction));
                }
            }
        }, CHECK_CONFIG_DELAY);
    }

    /**
     * Joins the number, formatted for the type and unit, with the unit's text through the
     * R.string.value format.
     */
    private String formatMeasurementValue(double value, int type, int unit) {
        String formattedValue = MeasurementUtils.getFormattedMeasurementString(value,
                type, unit);
        String unitAsString = MeasurementUtils.getMeasurementUnitFromCode(unit, getActivity());

        return String.format(getString(R.string.value), formattedValue, unitAsString);
    }

    /**
     * editDialog is null until a row is first tapped, hence the null check.
     */
    private boolean isDialogShowing() {
        return editDialog != null && editDialog.isShowing();
    }

    /**
     * Called from onCancel and after every save task, so it has to tolerate a dialog that was
     * never created or is already closed.
     */
    private void dismissEditDialog() {
        if (isDialogShowing()) {
            editDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses any alert still showing as the fragment detaches from its activity.
        dismissAlert();
    }
}
