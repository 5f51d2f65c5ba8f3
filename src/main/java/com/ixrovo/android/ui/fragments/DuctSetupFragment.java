/*
 * Shows and edits one probe's duct shape and size, gated by the active license's flow-calculation
 * flag. initFields loads the live probe and picks inch or metric display, and initViews maps each
 * shape code to its radio group and fills all four size rows. initListeners routes shape taps
 * either to onClick or to a license error. Each size row opens a bounded number dialog whose saved
 * value goes only into that row's text view, so the text views hold the pending edits until
 * saveSettings parses them, converts them to inches and square inches, and hands the probe to
 * ProbeController.
 */
package com.ixrovo.android.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.ui.views.LimitedNumberEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the duct shape and size of one probe. Sizes are held on the probe in inches and square
 * inches and are shown in inches and ft² or in mm and m². Edits stay on screen until back is
 * pressed, and then, if anything was edited, all four fields are written to the probe together.
 */
public class DuctSetupFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "DuctSetupFragment";
    /**
     * Tag placed on the three shape groups, so that onClick can tell them apart from any other
     * view routed to it.
     */
    public static final String DUCT_TYPE_RADIO_TAG = "DuctTypeRadioTag";

    /**
     * Precision constants are the number of decimal places passed to both the display formatter
     * and the entry dialog, and min and max are the bounds handed to the dialog. The inch and mm
     * tops agree: 500 in × 25.4 = 12700 mm.
     */
    public static final int PRECISION_HEIGHT_WIDTH_IN_INCHES = 2;
    public static final double MIN_HEIGHT_IN_INCHES = 0.98;
    public static final double MAX_HEIGHT_IN_INCHES = 500.0;
    public static final int PRECISION_HEIGHT_WIDTH_IN_MM = 0;
    public static final double MIN_HEIGHT_IN_MM = 25.0;
    public static final double MAX_HEIGHT_IN_MM = 12700.0;

    public static final int PRECISION_DIAMETER_IN_INCHES = 2;
    public static final double MIN_DIAMETER_IN_INCHES = MIN_HEIGHT_IN_INCHES;
    public static final double MAX_DIAMETER_IN_INCHES = MAX_HEIGHT_IN_INCHES;
    public static final int PRECISION_DIAMETER_IN_MM = 0;
    public static final double MIN_DIAMETER_IN_MM = MIN_HEIGHT_IN_MM;
    public static final double MAX_DIAMETER_IN_MM = MAX_HEIGHT_IN_MM;

    /**
     * Area limits are in ft² or m², the units shown on screen, not the square inches stored on the
     * probe.
     */
    public static final int PRECISION_AREA_IN_FEET = 4;
    public static final double MIN_AREA_IN_FEET = 0.0069;
    public static final double MAX_AREA_IN_FEET = 500.0;
    public static final int PRECISION_AREA_IN_METERS = 5;
    public static final double MIN_AREA_IN_METERS = 0.00064;
    public static final double MAX_AREA_IN_METERS = 46.45156;

    public static final double MIN_WIDTH_IN_INCHES = MIN_HEIGHT_IN_INCHES;
    public static final double MAX_WIDTH_IN_INCHES = MAX_HEIGHT_IN_INCHES;
    public static final double MIN_WIDTH_IN_MM = MIN_HEIGHT_IN_MM;
    public static final double MAX_WIDTH_IN_MM = MAX_HEIGHT_IN_MM;

    @Bind(R.id.grp_rectangular)
    ViewGroup radioRectangular;
    @Bind(R.id.grp_circular)
    ViewGroup radioCircular;
    @Bind(R.id.grp_area)
    ViewGroup radioArea;

    @Bind(R.id.grp_duct_height)
    LinearLayout grpDuctHeight;
    @Bind(R.id.txt_duct_height_title)
    TextView txtDuctHeightTitle;
    @Bind(R.id.txt_duct_height_value)
    TextView txtDuctHeightValue;

    @Bind(R.id.grp_duct_width)
    LinearLayout grpDuctWidth;
    @Bind(R.id.txt_duct_width_title)
    TextView txtDuctWidthTitle;
    @Bind(R.id.txt_duct_width_value)
    TextView txtDuctWidthValue;

    @Bind(R.id.grp_duct_diameter)
    LinearLayout grpDuctDiameter;
    @Bind(R.id.txt_duct_diameter_title)
    TextView txtDuctDiameterTitle;
    @Bind(R.id.txt_duct_diameter_value)
    TextView txtDuctDiameterValue;

    @Bind(R.id.grp_duct_cross_section)
    LinearLayout grpDuctCrossSection;
    @Bind(R.id.txt_duct_cross_section_title)
    TextView txtDuctCrossSectionTitle;
    @Bind(R.id.txt_duct_cross_section_value)
    TextView txtDuctCrossSectionValue;

    @Bind(R.id.divider_duct_setup_width_height)
    View dividerWidthHeight;

    @Bind(R.id.progress_bar)
    View progressBar;

    private ProbeController probeController;
    private ProbeData probe;
    /**
     * Keyed by duct shape code. Each holder keeps the group view whose id onClick and
     * unCheckOtherRadioButtons compare against.
     */
    private HashMap<Byte, RadioHolder> radioButtonGroup;
    /**
     * Only one value dialog is kept at a time; each row handler dismisses the previous dialog
     * before building a new one.
     */
    private LimitedNumberEntryDialog setValueDialog;
    private boolean hasFlowCalculationFeature;
    private boolean isMetricUnit;
    /**
     * unit, crossSectionUnit and the three precisions are assigned in populateSizeSettings and
     * read later by the dialogs and saveSettings, so they are unset until that method has run.
     */
    private String unit;
    private String crossSectionUnit;
    private int widthHeightPrecision;
    private int areaPrecision;
    private int diameterPrecision;
    /**
     * Becomes true on a shape tap or a dialog save; saveSettings writes nothing while it is false.
     */
    private boolean settingsEdited;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_duct_setup;
    }

    @Override
    protected void initFields() {
        super.initFields();
        probeController = ProbeController.getInstance(getActivity());
        hasFlowCalculationFeature = UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc();
        Bundle args = getArguments();
        // The passed ProbeData is used only for its device address. The probe edited here is the
        // object returned by ProbeHolder, so later setDuctShape calls act on that object.
        ProbeData probeData = args.getParcelable("probeData");
        if (probeData != null) {
            probe = ProbeHolder.getProbe(probeData.getDeviceAddress());
            // Unit code 15 means inch dimensions; anything else is shown in metric
            int unitCode = probe.getUnitCodeByMeasurementCode((byte) 8);
            isMetricUnit = unitCode != 15;
        } else {
            Log.e(TAG, "No probe was found in ProbeHolder singleton");
        }
    }

    @Override
    protected void initViews() {
        // The common tag marks these groups for the check in onClick.
        radioRectangular.setTag(DUCT_TYPE_RADIO_TAG);
        radioCircular.setTag(DUCT_TYPE_RADIO_TAG);
        radioArea.setTag(DUCT_TYPE_RADIO_TAG);
        radioButtonGroup = new HashMap<>();
        // Duct shapes: 0 = circular, 1 = rectangular, 2 = area
        radioButtonGroup.put((byte) 1, new RadioHolder(radioRectangular, getString(R.string.rectangular)));
        radioButtonGroup.put((byte) 0, new RadioHolder(radioCircular, getString(R.string.circular)));
        radioButtonGroup.put((byte) 2, new RadioHolder(radioArea, getString(R.string.area)));
        // All rows are hidden first so that populateViews reveals only the ones for the probe's
        // shape.
        hideAllSizeSettings();
        populateViews();
        // Without the feature, the values are greyed out. The rows can still be tapped, but their
        // handlers show the license error instead of a dialog.
        if (!hasFlowCalculationFeature) {
            txtDuctDiameterValue.setTextColor(getResources().getColor(R.color.grey_b3));
            txtDuctCrossSectionValue.setTextColor(getResources().getColor(R.color.grey_b3));
            txtDuctHeightValue.setTextColor(getResources().getColor(R.color.grey_b3));
            txtDuctWidthValue.setTextColor(getResources().getColor(R.color.grey_b3));
        }
    }

    /**
     * Requires the probe's shape to be one of the three keys in radioButtonGroup, because the
     * result of the lookup is dereferenced directly.
     */
    private void populateViews() {
        if (probe != null) {
            radioButtonGroup.get(probe.getDuctShape()).radioButton.setChecked(true);
            showSizeSettings(probe.getDuctShape());
            populateSizeSettings();
        }
    }

    /**
     * Fills all four values whatever the shape, so switching shapes in onClick reveals a row that
     * already holds a value.
     */
    private void populateSizeSettings() {
        // Area goes to ft² in both branches. The metric branch then converts ft² to m², mirroring
        // saveSettings, which converts back through ft².
        float crossSectionInSqFeet = (float) DimensionUnitsUtils.squareInchesToFeet(probe.getDuctAreaSquareInches());
        if (!isMetricUnit) {
            widthHeightPrecision = PRECISION_HEIGHT_WIDTH_IN_INCHES;
            diameterPrecision = PRECISION_DIAMETER_IN_INCHES;
            areaPrecision = PRECISION_AREA_IN_FEET;
            unit = getString(R.string.inch);
            crossSectionUnit = getString(R.string.feet_squared);
            txtDuctDiameterTitle.setText(getString(R.string.title_circular_diameter_title, unit));
            txtDuctHeightTitle.setText(getString(R.string.title_rectangular_height_title, unit));
            txtDuctWidthTitle.setText(getString(R.string.title_rectangular_width_title, unit));
            txtDuctCrossSectionTitle.setText(getString(R.string.title_area_cross_section_title, crossSectionUnit));

            txtDuctHeightValue.setText(FloatUtils.formatNumberWithLocale(probe.getDuctHeightInches(), widthHeightPrecision));
            txtDuctWidthValue.setText(FloatUtils.formatNumberWithLocale(probe.getDuctWidthInches(), widthHeightPrecision));
            // The probe stores a radius, so the displayed diameter is twice it: a 6 in radius
            // shows as 12 with two decimal places.
            txtDuctDiameterValue.setText(FloatUtils.formatNumberWithLocale(probe.getDuctRadiusInches() * 2, diameterPrecision));
            txtDuctCrossSectionValue.setText(FloatUtils.formatNumberWithLocale(crossSectionInSqFeet, areaPrecision));
        } else {
            widthHeightPrecision = PRECISION_HEIGHT_WIDTH_IN_MM;
            diameterPrecision = PRECISION_DIAMETER_IN_MM;
            areaPrecision = PRECISION_AREA_IN_METERS;
            unit = getString(R.string.mm);
            crossSectionUnit = getString(R.string.meters_squared);
            txtDuctDiameterTitle.setText(getString(R.string.title_circular_diameter_title, unit));
            txtDuctHeightTitle.setText(getString(R.string.title_rectangular_height_title, unit));
            txtDuctWidthTitle.setText(getString(R.string.title_rectangular_width_title, unit));
            txtDuctCrossSectionTitle.setText(getString(R.string.title_area_cross_section_title, crossSectionUnit));

            txtDuctHeightValue.setText(FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.inchesToMms(probe.getDuctHeightInches()),
                    widthHeightPrecision));
            txtDuctWidthValue.setText(FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.inchesToMms(probe.getDuctWidthInches()),
                    widthHeightPrecision));
            txtDuctDiameterValue.setText(FloatUtils.formatNumberWithLocale(
                    DimensionUnitsUtils.inchesToMms(probe.getDuctRadiusInches() * 2), diameterPrecision));
            txtDuctCrossSectionValue.setText(FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.squareFeetToMeters(crossSectionInSqFeet),
                    areaPrecision));
        }
    }

    @Override
    protected void initListeners() {
        // radioButtonGroup must already be filled by initViews. Each shape group gets either this
        // fragment's onClick or the license error listener, decided once from the flag read in
        // initFields.
        for (Map.Entry<Byte, RadioHolder> entry : radioButtonGroup.entrySet()) {
            if (hasFlowCalculationFeature) {
                entry.getValue().grpRadioHolder.setOnClickListener(this);
            } else {
                entry.getValue().grpRadioHolder.setOnClickListener(featureErrorListener);
            }
        }
    }

    /**
     * Used for every shape tap when the license lacks the feature; the shape is left unchanged.
     */
    View.OnClickListener featureErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        }
    };

    /**
     * Reads a text view back into a float and rewrites it at the given precision. Commas become
     * dots first, so "12,5" parses as 12.5. Empty text returns 0 and sets the field to 0.
     * Unparseable text shows an error on the field, resets it to 0, and also returns 0.
     */
    private float parseFloat(TextView editText, int precision){
        float result = 0f;
        String value = editText.getText().toString().replace(",", ".");
        if (value.equals("")){
            editText.setText(FloatUtils.formatNumberWithLocale(0.0, precision));
        } else {
            try {
                result = Float.parseFloat(value);
                editText.setText(FloatUtils.formatNumberWithLocale(result, precision));
            } catch (NumberFormatException e){
                AlertUtils.showError(editText, getActivity().getString(R.string.error_empty_field));
                editText.setText(FloatUtils.formatNumberWithLocale(0.0, precision));
                Log.e(TAG, "Invalid float value entered", e);
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the shape groups carry this tag; any other view that reaches here is ignored.
        if (v.getTag() != null && v.getTag().equals(DUCT_TYPE_RADIO_TAG)) {
            // Checks the tapped group's button and unchecks the other two; this call keeps the
            // three buttons mutually exclusive.
            unCheckOtherRadioButtons(v.getId());
            hideAllSizeSettings();
            for (Map.Entry<Byte, RadioHolder> entry : radioButtonGroup.entrySet()) {
                if (entry.getValue().grpRadioHolder.getId() == v.getId()) {
                    // The shape is set on the probe object at once and marks the screen as edited.
                    // Like the sizes, it reaches the device only through saveSettings.
                    probe.setDuctShape(entry.getKey());
                    settingsEdited = true;
                    showSizeSettings(entry.getKey());
                    break;
                }
            }
        }
    }

    @OnClick(R.id.grp_duct_height)
    void onSetHeightSelected() {
        if (!hasFlowCalculationFeature) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        } else {
            // Closing any open dialog first keeps a single value dialog on screen; the other three
            // row handlers do the same.
            dismissSetValueDialog();
            String title = getString(R.string.flow_setup_dialog_title,
                    getString(R.string.flow_setup_height));
            String message = getString(R.string.flow_setup_dialog_message,
                    getString(R.string.flow_setup_height), unit);
            String hint = getString(R.string.flow_setup_height);
            // Bounds follow the display unit: a metric user enters 25 to 12700 mm, and an inch
            // user 0.98 to 500 in.
            double min = isMetricUnit ? MIN_HEIGHT_IN_MM : MIN_HEIGHT_IN_INCHES;
            double max = isMetricUnit ? MAX_HEIGHT_IN_MM : MAX_HEIGHT_IN_INCHES;
            // The dialog starts from the row's current text and receives min, max, the row
            // precision, and an error message built from both bounds formatted at that precision.
            setValueDialog = new LimitedNumberEntryDialog(getContext(), title, hint, message,
                    txtDuctHeightValue.getText().toString(), min, max, widthHeightPrecision,
                    getString(R.string.dialog_correction_and_offset_error_message,
                            FloatUtils.formatNumberWithLocale(min, widthHeightPrecision),
                            FloatUtils.formatNumberWithLocale(max, widthHeightPrecision)),
                    false, new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                @Override
                public void onReset() {
                }

                @Override
                public void onSave(double value) {
                    txtDuctHeightValue.setText(FloatUtils.formatNumberWithLocale(value, widthHeightPrecision));
                    settingsEdited = true;
                    dismissSetValueDialog();
                }

                @Override
                public void onCancel() {
                    dismissSetValueDialog();
                }
            });
            setValueDialog.show();
        }
    }

    @OnClick(R.id.grp_duct_width)
    void onSetWidthSelected() {
        if (!hasFlowCalculationFeature) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        } else {
            dismissSetValueDialog();
            String title = getString(R.string.flow_setup_dialog_title,
                    getString(R.string.flow_setup_width));
            String message = getString(R.string.flow_setup_dialog_message,
                    getString(R.string.flow_setup_width), unit);
            String hint = getString(R.string.flow_setup_width);
            // Width uses the same limits as height, through the width-named constants, and shares
            // widthHeightPrecision.
            double min = isMetricUnit ? MIN_WIDTH_IN_MM : MIN_WIDTH_IN_INCHES;
            double max = isMetricUnit ? MAX_WIDTH_IN_MM : MAX_WIDTH_IN_INCHES;
            setValueDialog = new LimitedNumberEntryDialog(getContext(), title, hint, message,
                    txtDuctWidthValue.getText().toString(), min, max, widthHeightPrecision,
                    getString(R.string.dialog_correction_and_offset_error_message,
                            FloatUtils.formatNumberWithLocale(min, widthHeightPrecision),
                            FloatUtils.formatNumberWithLocale(max, widthHeightPrecision)),
                    false, new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                @Override
                public void onReset() {
                }

                @Override
                public void onSave(double value) {
                    txtDuctWidthValue.setText(FloatUtils.formatNumberWithLocale(value, widthHeightPrecision));
                    settingsEdited = true;
                    dismissSetValueDialog();
                }

                @Override
                public void onCancel() {
                    dismissSetValueDialog();
                }
            });
            setValueDialog.show();
        }
    }

    @OnClick(R.id.grp_duct_cross_section)
    void onCrossSectionSelected() {
        if (!hasFlowCalculationFeature) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        } else {
            dismissSetValueDialog();
            String title = getString(R.string.flow_setup_dialog_title,
                    getString(R.string.flow_setup_cross_section));
            String message = getString(R.string.flow_setup_dialog_message,
                    getString(R.string.flow_setup_cross_section), crossSectionUnit);
            String hint = getString(R.string.flow_setup_cross_section);
            double min = isMetricUnit ? MIN_AREA_IN_METERS : MIN_AREA_IN_FEET;
            double max = isMetricUnit ? MAX_AREA_IN_METERS : MAX_AREA_IN_FEET;
            setValueDialog = new LimitedNumberEntryDialog(getContext(), title, hint, message,
                    txtDuctCrossSectionValue.getText().toString(), min, max, areaPrecision,
                    getString(R.string.dialog_correction_and_offset_error_message,
                            FloatUtils.formatNumberWithLocale(min, areaPrecision),
                            FloatUtils.formatNumberWithLocale(max, areaPrecision)),
                    false, new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                @Override
                public void onReset() {
                }

                @Override
                public void onSave(double value) {
                    txtDuctCrossSectionValue.setText(FloatUtils.formatNumberWithLocale(value, areaPrecision));
                    settingsEdited = true;
                    dismissSetValueDialog();
                }

                @Override
                public void onCancel() {
                    dismissSetValueDialog();
                }
            });
            setValueDialog.show();
        }
    }

    @OnClick(R.id.grp_duct_diameter)
    void OnDiameterSelected() {
        if (!hasFlowCalculationFeature) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        } else {
            dismissSetValueDialog();
            String title = getString(R.string.flow_setup_dialog_title,
                    getString(R.string.flow_setup_diameter));
            String message = getString(R.string.flow_setup_dialog_message,
                    getString(R.string.flow_setup_diameter), unit);
            String hint = getString(R.string.flow_setup_diameter);
            // Diameter bounds equal the height bounds. The diameter is edited as shown here and
            // halved to a radius only in saveSettings.
            double min = isMetricUnit ? MIN_DIAMETER_IN_MM : MIN_DIAMETER_IN_INCHES;
            double max = isMetricUnit ? MAX_DIAMETER_IN_MM : MAX_DIAMETER_IN_INCHES;
            setValueDialog = new LimitedNumberEntryDialog(getContext(), title, hint, message,
                    txtDuctDiameterValue.getText().toString(), min, max, diameterPrecision,
                    getString(R.string.dialog_correction_and_offset_error_message,
                            FloatUtils.formatNumberWithLocale(min, diameterPrecision),
                            FloatUtils.formatNumberWithLocale(max, diameterPrecision)),
                    false, new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                @Override
                public void onReset() {
                }

                @Override
                public void onSave(double value) {
                    txtDuctDiameterValue.setText(FloatUtils.formatNumberWithLocale(value, diameterPrecision));
                    settingsEdited = true;
                    dismissSetValueDialog();
                }

                @Override
                public void onCancel() {
                    dismissSetValueDialog();
                }
            });
            setValueDialog.show();
        }
    }

    /**
     * Does nothing when no dialog has been built or it is already closed; each row handler and
     * each dialog callback calls it.
     */
    public void dismissSetValueDialog() {
        if (setValueDialog != null && setValueDialog.isShowing()) {
            setValueDialog.dismiss();
        }
    }

    private void saveSettings() {
        // All four sizes are parsed and written whatever the shape, so hidden rows send their
        // current text as well.
        if (probe == null || !settingsEdited) {
            return;
        }
        // Parsing also rewrites each field at its precision, and invalid text becomes 0 before it
        // is written.
        float width = parseFloat(txtDuctWidthValue, widthHeightPrecision);
        float height = parseFloat(txtDuctHeightValue, widthHeightPrecision);
        float diameter = parseFloat(txtDuctDiameterValue, diameterPrecision);
        float area = parseFloat(txtDuctCrossSectionValue, areaPrecision);

        // Halved before any unit conversion, so a 12 in diameter becomes a 6 in radius; in metric,
        // the mm radius is converted instead.
        float radius = diameter / 2;
        if (isMetricUnit) {
            width = (float) DimensionUnitsUtils.mmsToInches(width);
            height = (float) DimensionUnitsUtils.mmsToInches(height);
            radius = (float) DimensionUnitsUtils.mmsToInches(radius);
            // Area goes from m² to ft² here, so that both unit modes reach the
            // ft²-to-square-inches step below.
            area = (float) DimensionUnitsUtils.squareMetersToFeet(area);
        }
        probe.setDuctWidthInches(width);
        probe.setDuctHeightInches(height);
        probe.setDuctRadiusInches(radius);
        probe.setDuctAreaSquareInches((float) DimensionUnitsUtils.squareFeetToInches(area));
        // A single write carries the whole duct configuration, including any shape set earlier in
        // onClick.
        probeController.writeAdvancedProbeConfiguration(probe);
    }

    /**
     * Matches by group id rather than radio button id, because onClick passes the id of the tapped
     * group view.
     */
    private void unCheckOtherRadioButtons(int checkedRadioButtonId) {
        for (Map.Entry<Byte, RadioHolder> entry : radioButtonGroup.entrySet()) {
            if (entry.getValue().grpRadioHolder.getId() != checkedRadioButtonId) {
                entry.getValue().radioButton.setChecked(false);
            } else {
                entry.getValue().radioButton.setChecked(true);
            }
        }
    }

    /**
     * The divider is hidden too; only the rectangular case shows it, between height and width.
     */
    private void hideAllSizeSettings() {
        grpDuctHeight.setVisibility(View.GONE);
        grpDuctWidth.setVisibility(View.GONE);
        grpDuctDiameter.setVisibility(View.GONE);
        grpDuctCrossSection.setVisibility(View.GONE);
        dividerWidthHeight.setVisibility(View.GONE);
    }

    /**
     * Any shape code other than the three cases leaves every row hidden after hideAllSizeSettings.
     */
    private void showSizeSettings(int ductType) {
        switch (ductType) {
            case 1: // rectangular
                grpDuctHeight.setVisibility(View.VISIBLE);
                dividerWidthHeight.setVisibility(View.VISIBLE);
                grpDuctWidth.setVisibility(View.VISIBLE);
                break;
            case 0: // circular
                grpDuctDiameter.setVisibility(View.VISIBLE);
                break;
            case 2: // area
                grpDuctCrossSection.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the progress bar while the container is disabled and hides it again when the container
     * is enabled.
     */
    private void setScreenEnabled(boolean enabled) {
        getContainerView().setEnabled(enabled);
        if (enabled) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public boolean onBackPressed() {
        // Settings are saved before the back navigation proceeds, so the write happens on any
        // back press that follows an edit.
        saveSettings();
        return super.onBackPressed();
    }

    /**
     * Wraps one shape group: the group view used for id matching and tap listeners, plus the radio
     * button and label bound inside it. The constructor reads hasFlowCalculationFeature, so the
     * flag must be set before initViews builds the holders; the label is greyed when the feature
     * is absent.
     */
    class RadioHolder {
        ViewGroup grpRadioHolder;

        @Bind(R.id.radio_button)
        RadioButton radioButton;

        @Bind(R.id.text_view)
        TextView textView;

        public RadioHolder(View view, String text) {
            grpRadioHolder = (ViewGroup) view;
            // Binds through the RadioHolder view binder with the group as the search root, so
            // these ids are looked up only inside this group.
            ButterKnife.bind(this, view);
            textView.setText(text);
            if (!hasFlowCalculationFeature) {
                textView.setTextColor(getResources().getColor(R.color.grey_b3));
            }
        }
    }
}
