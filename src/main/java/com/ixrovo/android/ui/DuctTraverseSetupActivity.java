/*
 * Keeps the entered duct sizes and wall thickness in inches in one map keyed by row tag, and shows
 * them in the unit picked by the units radio group, which starts from the user's preferred units.
 * Tapping a row opens a LimitedNumberEntryDialog whose range, precision and error text come from
 * the current unit, and for thickness from the smallest entered size; a saved value is converted
 * back to inches. On Next, every size the shape uses must be present and pass the subclass's
 * validator in the shown unit. The subclass then fills a DuctTraverseScreenData with sizes and
 * insertion depths before the logging settings screen starts.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.views.DuctView;
import com.ixrovo.android.ui.views.LimitedNumberEntryDialog;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.DuctSizeValidator;
import com.ixrovo.android.utils.DuctTraverseSetupUtils;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.utils.ValidationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the rectangular and circular duct traverse setup screens: duct sizes and wall
 * thickness in mm or inches, and the traverse method. Each size row is tagged with its
 * DuctTraverseSetupUtils tag and opens a number dialog. Next validates the duct, computes the
 * insertion depths in inches and starts the logging settings with the screen data; when the
 * traverse ends with RESULT_LOGGING_DONE this screen closes too.
 */
public abstract class DuctTraverseSetupActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to tell the logging settings result apart from any
     * other.
     */
    public static final int REQUEST_LOGGING_SETTINGS = 1;

    /**
     * All four rows of the layout in one fixed order; rows whose tag is not in getSizeTags are
     * hidden, but every row still gets a click listener and is populated.
     */
    private static final String[] ROW_TAGS = {DuctTraverseSetupUtils.TAG_WIDTH, DuctTraverseSetupUtils.TAG_HEIGHT,
            DuctTraverseSetupUtils.TAG_DIAMETER, DuctTraverseSetupUtils.TAG_THICKNESS};

    private RadioGroup radioGroupUnits;
    private RadioGroup radioGroupMethod;
    /**
     * Rows, titles and value texts are keyed by the same tags as ROW_TAGS, so each tag lookup in
     * populateRows, showSetValueDialog and the dialog callbacks finds a view.
     */
    private Map<String, View> rows;
    private Map<String, TextView> titleViews;
    private Map<String, TextView> valueViews;
    /**
     * The one value dialog that may be open; a new dialog first dismisses the previous one, and
     * onDestroy dismisses it too.
     */
    private LimitedNumberEntryDialog setValueDialog;

    /**
     * Values by row tag, held in inches whatever the unit shown, so switching units back and
     * forth does not drift; a size is null until it is entered.
     */
    private Map<String, Double> values;
    /**
     * True for millimetres; it only changes how values are shown, entered and validated, since the
     * values map always stays in inches.
     */
    protected boolean isMetric;

    /**
     * DuctView.RECTANGULAR or DuctView.CIRCULAR, as DuctTraverseScreenData codes it.
     */
    protected abstract int getDuctType();

    /**
     * Tags of the size rows this shape uses: the other size rows are hidden, each listed size must
     * be entered before Next, and getThicknessLimit takes the smallest of them.
     */
    protected abstract String[] getSizeTags();

    /**
     * Sets the sizes and the thickness through the validator's checking setters.
     */
    protected abstract DuctSizeValidator buildValidator(double thickness) throws ValidationException;

    /**
     * Called by onNextClicked after duct type, thickness and method are already set on screenData,
     * so an implementation only adds the sizes and insertion depths.
     */
    protected abstract void setDuctSizeAndInsertions(DuctTraverseScreenData screenData, double thicknessInches, boolean isLogT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One layout holds all four rows for every shape; initViews hides the ones this shape does
        // not use.
        init(R.layout.activity_duct_traverse_setup);
    }

    @Override
    protected void initFields() {
        super.initFields();
        radioGroupUnits = (RadioGroup) findViewById(R.id.radio_group_duct_units);
        radioGroupMethod = (RadioGroup) findViewById(R.id.radio_group_duct_method);

        rows = new HashMap<>();
        rows.put(DuctTraverseSetupUtils.TAG_WIDTH, findViewById(R.id.grp_duct_width));
        rows.put(DuctTraverseSetupUtils.TAG_HEIGHT, findViewById(R.id.grp_duct_height));
        rows.put(DuctTraverseSetupUtils.TAG_DIAMETER, findViewById(R.id.grp_duct_diameter));
        rows.put(DuctTraverseSetupUtils.TAG_THICKNESS, findViewById(R.id.grp_duct_thickness));

        titleViews = new HashMap<>();
        titleViews.put(DuctTraverseSetupUtils.TAG_WIDTH, (TextView) findViewById(R.id.txt_duct_width_title));
        titleViews.put(DuctTraverseSetupUtils.TAG_HEIGHT, (TextView) findViewById(R.id.txt_duct_height_title));
        titleViews.put(DuctTraverseSetupUtils.TAG_DIAMETER, (TextView) findViewById(R.id.txt_duct_diameter_title));
        titleViews.put(DuctTraverseSetupUtils.TAG_THICKNESS, (TextView) findViewById(R.id.txt_duct_thickness_title));

        valueViews = new HashMap<>();
        valueViews.put(DuctTraverseSetupUtils.TAG_WIDTH, (TextView) findViewById(R.id.txt_duct_width_value));
        valueViews.put(DuctTraverseSetupUtils.TAG_HEIGHT, (TextView) findViewById(R.id.txt_duct_height_value));
        valueViews.put(DuctTraverseSetupUtils.TAG_DIAMETER, (TextView) findViewById(R.id.txt_duct_diameter_value));
        valueViews.put(DuctTraverseSetupUtils.TAG_THICKNESS, (TextView) findViewById(R.id.txt_duct_thickness_value));

        values = new HashMap<>();
        // Only thickness starts with a value (0.0); the sizes stay absent, so populateValue shows
        // them empty and Next reports them as missing.
        values.put(DuctTraverseSetupUtils.TAG_THICKNESS, 0.0);
        // Taken from the user's preferred units; afterwards only the units radio group changes it,
        // for this screen alone.
        isMetric = isMetricUnit();
    }

    @Override
    protected void initViews() {
        super.initViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.duct_traverse));
        getSupportActionBar().setSubtitle(getDuctType() == DuctView.RECTANGULAR ? R.string.rectangular : R.string.circular);

        List<String> sizeTags = Arrays.asList(getSizeTags());
        // Thickness is shown for every shape; any other row is hidden unless the subclass lists
        // its tag, so a shape listing only TAG_DIAMETER hides width and height.
        for (String tag : ROW_TAGS) {
            if (!tag.equals(DuctTraverseSetupUtils.TAG_THICKNESS) && !sizeTags.contains(tag)) {
                rows.get(tag).setVisibility(View.GONE);
            }
        }

        // The radio is set to match isMetric so the radio and the shown values agree; equal area
        // is the preselected method.
        radioGroupUnits.check(isMetric ? R.id.radio_duct_units_mm : R.id.radio_duct_units_inches);
        radioGroupMethod.check(R.id.radio_duct_method_equal_area);
        populateRows();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        for (String tag : ROW_TAGS) {
            // The click handler reads the row's view tag as the key, so each row's tag in the
            // layout must equal its key in these maps.
            rows.get(tag).setOnClickListener(rowClickListener);
        }
        radioGroupUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching units leaves values untouched and redraws every row from the stored
                // inches, so repeated switching never compounds rounding.
                isMetric = checkedId == R.id.radio_duct_units_mm;
                populateRows();
            }
        });
    }

    /**
     * Same rule as the traverse screen: any preferred unit code 15 means inches.
     */
    private boolean isMetricUnit() {
        for (int unit : UserPrefs.getPreferredUoM(this)) {
            if (unit == 15) {
                return false;
            }
        }
        // With no preferred unit code that marks inches, including an empty preference list,
        // millimetres are used.
        return true;
    }

    private String getLengthUnit() {
        return getString(isMetric ? R.string.mm : R.string.inch);
    }

    private void populateRows() {
        String unit = getLengthUnit();
        titleViews.get(DuctTraverseSetupUtils.TAG_WIDTH).setText(getString(R.string.title_rectangular_width_title, unit));
        titleViews.get(DuctTraverseSetupUtils.TAG_HEIGHT).setText(getString(R.string.title_rectangular_height_title, unit));
        titleViews.get(DuctTraverseSetupUtils.TAG_DIAMETER).setText(getString(R.string.title_circular_diameter_title, unit));
        titleViews.get(DuctTraverseSetupUtils.TAG_THICKNESS).setText(getString(R.string.title_duct_thickness_title, unit));
        for (String tag : ROW_TAGS) {
            populateValue(tag);
        }
    }

    private void populateValue(String tag) {
        Double value = values.get(tag);
        // An absent size shows as empty text; otherwise the text is built from getValue, the value
        // already converted and rounded for the current unit.
        valueViews.get(tag).setText(value == null ? "" : DuctTraverseSetupUtils.getFormattedValue(getValue(tag), isMetric));
    }

    private int getPrecision() {
        return isMetric ? DuctTraverseSetupUtils.DECIMAL_PRECISION_FOR_MM : DuctTraverseSetupUtils.DECIMAL_PRECISION_FOR_INCHES;
    }

    /**
     * The value as shown: in the current unit, rounded like its text (e.g. 12 in shows as 305 mm).
     * Sizes are validated with it, so the messages match the screen.
     */
    protected double getValue(String tag) {
        // Precondition: the tag must have a value, since unboxing a missing one throws; callers
        // check values.get for null first, and thickness always has one from initFields.
        double value = isMetric ? DimensionUnitsUtils.inchesToMms(values.get(tag)) : values.get(tag);
        // new BigDecimal(double) takes the double's exact binary value, and HALF_EVEN then rounds
        // to getPrecision places, sending ties to the even digit.
        return new BigDecimal(value).setScale(getPrecision(), RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * The value as entered, in inches; the insertion depths are computed from it.
     */
    protected double getValueInches(String tag) {
        return values.get(tag);
    }

    /**
     * Unboxes the list in order for subclasses; a null element would throw, so the list must hold
     * only entered values.
     */
    protected static double[] toArray(List<Double> list) {
        double[] array = new double[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private double getMinSize() {
        return isMetric ? DuctSizeValidator.MIN_MM : DuctSizeValidator.MIN_INCH;
    }

    private double getMaxSize() {
        return isMetric ? DuctSizeValidator.MAX_MM : DuctSizeValidator.MAX_INCH;
    }

    /**
     * Half the smallest entered size (or of the largest allowed size while none is entered); the
     * thickness must stay below it.
     */
    private double getThicknessLimit() {
        // Starts from the largest allowed size, so with no size entered the limit is half the
        // maximum. For example, in inches with width 10 and height 6 entered, the smallest is 6
        // and the limit is 3.0.
        double smallestSize = getMaxSize();
        for (String tag : getSizeTags()) {
            if (values.get(tag) != null && getValue(tag) < smallestSize) {
                smallestSize = getValue(tag);
            }
        }
        return smallestSize / 2.0;
    }

    private String getThicknessErrorMessage() {
        return DuctTraverseSetupUtils.getDialogOutOfRangeForThickness(this, getThicknessLimit(), isMetric);
    }

    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSetValueDialog((String) v.getTag());
        }
    };

    private void showSetValueDialog(final String tag) {
        // Only one dialog at a time: one still showing is dismissed before setValueDialog is
        // replaced.
        dismissSetValueDialog();
        boolean isThickness = tag.equals(DuctTraverseSetupUtils.TAG_THICKNESS);
        double min = isThickness ? 0.0 : getMinSize();
        // Thickness may range from 0 up to getBiggestValueLowerThan the limit, which keeps the
        // dialog's upper bound below half the smallest size; sizes use the validator's fixed
        // minimum and maximum in the current unit.
        double max = isThickness ? DuctTraverseSetupUtils.getBiggestValueLowerThan(getThicknessLimit()) : getMaxSize();
        String errorMessage = isThickness ? getThicknessErrorMessage()
                : DuctTraverseSetupUtils.getDialogOutOfRangeErrorMessage(this, min, max, isMetric);

        // The row's current text seeds the dialog's input, so it opens with the value as shown, or
        // empty for a size not yet entered.
        setValueDialog = new LimitedNumberEntryDialog(this,
                DuctTraverseSetupUtils.getDialogTitleByTag(this, tag),
                DuctTraverseSetupUtils.getDialogHint(this, tag, getLengthUnit()),
                null,
                valueViews.get(tag).getText().toString(), min, max, getPrecision(), errorMessage,
                isThickness, new LimitedNumberEntryDialog.OnLimitedDialogListener() {
            @Override
            public void onReset() {
                // Only the thickness dialog has a reset button: back to no wall.
                values.put(tag, 0.0);
                // The text is the unit's thickness default rather than going through
                // populateValue, while the stored value is 0.0 inches.
                valueViews.get(tag).setText(DuctTraverseSetupUtils.getThicknessDefaultValue(isMetric));
                dismissSetValueDialog();
            }

            @Override
            public void onCancel() {
                dismissSetValueDialog();
            }

            @Override
            public void onSave(double value) {
                // The dialog returns the value in the shown unit and it is stored back in inches;
                // for example, 254 mm is stored as 10 in.
                values.put(tag, isMetric ? DimensionUnitsUtils.mmsToInches(value) : value);
                populateValue(tag);
                dismissSetValueDialog();
            }
        });
        setValueDialog.show();
    }

    private void dismissSetValueDialog() {
        if (setValueDialog != null && setValueDialog.isShowing()) {
            setValueDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The same single Next item as the logging settings screen that follows.
        getMenuInflater().inflate(R.menu.activity_duct_traverse_logging_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes through onBackPressed, the same path as the Back key.
            onBackPressed();
            handled = true;
        } else if (id == R.id.action_next) {
            onNextClicked();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void onNextClicked() {
        // Any earlier error alert is cleared first, so only the outcome of this attempt is shown.
        dismissAlert();
        for (String tag : getSizeTags()) {
            // Every size this shape uses must be entered; thickness always holds a value, so it
            // needs no check here.
            if (values.get(tag) == null) {
                showError(getString(R.string.error_empty_field));
                return;
            }
        }

        // Thickness is validated as shown, in the current unit and rounding, so the error messages
        // match the screen.
        double thickness = getValue(DuctTraverseSetupUtils.TAG_THICKNESS);
        try {
            DuctSizeValidator validator = buildValidator(thickness);
            // The sizes passed their setters, so an invalid duct is a thickness too big for them.
            if (!validator.isValidDuct()) {
                showError(getThicknessErrorMessage());
                return;
            }
        } catch (ValidationException e) {
            // The validator's message separates a size out of range from everything else; any
            // other message is reported as a thickness error.
            if (DuctSizeValidator.EXCEPTION_SIZE_NOT_VALID.equals(e.getMessage())) {
                showError(DuctTraverseSetupUtils.getDialogOutOfRangeErrorMessage(this, getMinSize(), getMaxSize(), isMetric));
            } else {
                showError(getThicknessErrorMessage());
            }
            return;
        }

        // Log-T only when its radio is checked; otherwise the equal area method that initViews
        // preselected.
        boolean isLogT = radioGroupMethod.getCheckedRadioButtonId() == R.id.radio_duct_method_log_t;
        // The unrounded inches go into the screen data, while the validation above used the
        // rounded value as shown.
        double thicknessInches = getValueInches(DuctTraverseSetupUtils.TAG_THICKNESS);

        DuctTraverseScreenData screenData = new DuctTraverseScreenData();
        screenData.setDuctType(getDuctType());
        screenData.setThicknessInches(thicknessInches);
        screenData.setLogT(isLogT);
        setDuctSizeAndInsertions(screenData, thicknessInches, isLogT);

        Intent intent = new Intent(this, DuctTraverseLoggingSettingsActivity.class);
        // The screen data travels as an extra under the traverse screen's key; the logging
        // settings screen hands its extras on to its fragment.
        intent.putExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA, screenData);
        startActivityForResult(intent, REQUEST_LOGGING_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The traverse was ended or completed: back to the workflows.
        if (requestCode == REQUEST_LOGGING_SETTINGS && resultCode == DuctTraverseActivity.RESULT_LOGGING_DONE) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still open is dismissed before the activity goes, so it does not stay attached
        // to a window that is closing.
        dismissSetValueDialog();
        super.onDestroy();
    }
}
