/*
 * Wraps a DurationPicker in an AlertDialog, choosing one of four layouts from the disable flags
 * and loading the initial days, hours, minutes and seconds into it. The dialog then registers
 * itself as the picker's listener and, on each change, compares the total against an inclusive
 * range in seconds, 0 through 90 by default. Outside that range it shows the broken limit in the
 * error text and disables the positive button; inside it hides the text and enables the button.
 * Current values are saved to and restored from the instance-state Bundle, and most range setters
 * forward to the picker.
 */
package com.ixrovo.android.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.Time;
import com.ixrovo.android.utils.LocaleFormatUtils;

public class DurationPickerDialog extends AlertDialog implements
        DurationPicker.OnTimeChangedListener {

    /**
     * Bundle keys for the four units.
     */
    private static final String STATE_DAYS = "DAYS";
    private static final String STATE_HOURS = "HOURS";
    private static final String STATE_MINUTES = "MINUTES";
    private static final String STATE_SECONDS = "SECONDS";

    private final Context context;

    private static final String TAG = "DurationPickerDialog";
    private DurationPicker durationPicker;
    private int initialMinutes;
    private int initialSeconds;
    private int initialHours;
    private int initialDays;
    /**
     * Inclusive bounds in seconds for enabling the positive button, separate from the picker's own
     * snapping bounds.
     */
    private int minErrorSeconds;
    private int maxErrorSeconds;
    private TextView txtError;

    public DurationPickerDialog(final Context context,
                                final int hoursOfDay,
                                final int minutesOfHour,
                                final int secondsOfMinute,
                                final boolean disableHours, final boolean disableMinutes) {
        // Hours-based form: days are forced to 0 and disabled, and the theme is 0.
        this(context, 0, 0, hoursOfDay, minutesOfHour, secondsOfMinute, true, disableHours, disableMinutes);
    }

    public DurationPickerDialog(final Context context, final int daysOfMonth,
                                final int hoursOfDay,
                                final int minutesOfHour,
                                final int secondsOfMinute,
                                final boolean disableDays, final boolean disableHours, final boolean disableMinutes) {
        // Same as the full constructor with theme 0.
        this(context, 0, daysOfMonth, hoursOfDay, minutesOfHour, secondsOfMinute, disableDays, disableHours, disableMinutes);
    }

    public DurationPickerDialog(final Context context,
                                final int theme,
                                final int initialDays,
                                final int initialHours,
                                final int initialMinutes,
                                final int initialSeconds,
                                final boolean disableDays,
                                final boolean disableHours,
                                final boolean disableMinutes) {
        super(context, theme);

        this.context = context;

        // Must come before the dialog's content is created, because requestWindowFeature is
        // rejected once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.initialDays = initialDays;
        this.initialHours = initialHours;
        this.initialMinutes = initialMinutes;
        this.initialSeconds = initialSeconds;

        this.minErrorSeconds = 0;
        this.maxErrorSeconds = 90;

        View v;
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // Enabled days always pick the days layout whatever the other flags say; with days
        // disabled, disabled hours and minutes give the seconds layout, disabled hours alone the
        // minutes layout, and anything else the hours layout, where disableMinutes is ignored.
        if (disableDays) {
            if (disableHours && disableMinutes) {
                v = inflater.inflate(R.layout.dialog_duration_picker_seconds, null);
            } else if (disableHours && !disableMinutes) {
                v = inflater.inflate(R.layout.dialog_duration_picker_minutes, null);
            } else
                v = inflater.inflate(R.layout.dialog_duration_picker_hours, null);
        } else
            v = inflater.inflate(R.layout.dialog_duration_picker_days, null);

        setView(v);

        final DurationPicker durationPicker = (DurationPicker) v.findViewById(R.id.duration_picker);
        this.durationPicker = durationPicker;
        this.txtError = (TextView) v.findViewById(R.id.txt_error);

        // These setters run while the picker's own default listener is still installed, so their
        // notifications go to that listener; the dialog validates only changes made after it is
        // registered.
        durationPicker.setCurrentMinutes(this.initialMinutes);
        durationPicker.setCurrentSeconds(this.initialSeconds);
        durationPicker.setCurrentHours(this.initialHours);
        durationPicker.setCurrentDays(this.initialDays);
        durationPicker.setOnTimeChangedListener(this);

    }

    /**
     * Bounds are inclusive: with the default maximum of 90, a total of 90 seconds is accepted and
     * 91 is not. getButton returns null until AlertDialog has created its buttons, so this expects
     * the dialog to be created before the first change reaches it.
     */
    @Override
    public void onTimeChanged(DurationPicker view, int daysOfMonth, int hoursOfDay, int minuteOfHour, int secondOfMinute) {

        Time currentSelectedTime = new Time(daysOfMonth, hoursOfDay, minuteOfHour, secondOfMinute);

        if (currentSelectedTime.getTimeInSeconds() < minErrorSeconds) {
            Time minTime = new Time(minErrorSeconds);

            String timeError;
            // A zero day count uses the three-part format, so the default 90-second limit is shown
            // without a days field.
            if (minTime.getDays() == 0) {
                timeError = LocaleFormatUtils.formatTimeAsDuration(minTime.getHours(), minTime.getMinutes(), minTime.getSeconds());
            } else
                timeError = LocaleFormatUtils.formatTimeAsDuration(minTime.getDays(), minTime.getHours(), minTime.getMinutes(), minTime.getSeconds());

            txtError.setVisibility(View.VISIBLE);
            txtError.setText(this.context.getString(R.string.duration_greater_than, timeError));
            getButton(BUTTON_POSITIVE).setEnabled(false);

        } else if (currentSelectedTime.getTimeInSeconds() > maxErrorSeconds) {
            Time maxTime = new Time(maxErrorSeconds);

            String timeError;
            if (maxTime.getDays() == 0) {
                timeError = LocaleFormatUtils.formatTimeAsDuration(maxTime.getHours(), maxTime.getMinutes(), maxTime.getSeconds());
            } else
                timeError = LocaleFormatUtils.formatTimeAsDuration(maxTime.getDays(), maxTime.getHours(), maxTime.getMinutes(), maxTime.getSeconds());

            txtError.setVisibility(View.VISIBLE);
            txtError.setText(this.context.getString(R.string.duration_less_than, timeError));
            getButton(BUTTON_POSITIVE).setEnabled(false);
        } else {

            // INVISIBLE rather than GONE keeps the error text's space, so the layout does not
            // shift when the message appears.
            txtError.setVisibility(View.INVISIBLE);
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Sets the picker's snapping bound; it is separate from minErrorSeconds, which only drives the
     * error text and the button.
     */
    public void setMinimumPickerValue(int timeSeconds) {
        durationPicker.setMinimumPickerValue(timeSeconds);
    }

    public void setMaximumPickerValue(int timeSeconds) {
        durationPicker.setMaximumPickerValue(timeSeconds);
    }

    /**
     * Minutes then seconds, each notifying the listener in turn, so validation runs once per unit.
     */
    public void updateTime(final int minutesOfHour, final int secondsOfMinute) {
        this.durationPicker.setCurrentMinutes(minutesOfHour);
        this.durationPicker.setCurrentSeconds(secondsOfMinute);
    }

    public int getCurrentMinutes() {
        return this.durationPicker.getCurrentMinutes();
    }

    public int getCurrentSeconds() {
        return this.durationPicker.getCurrentSeconds();
    }

    public int getCurrentHours() {
        return this.durationPicker.getCurrentHours();
    }

    public int getCurrentDays() {
        return this.durationPicker.getCurrentDays();
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        // Stores the picker's current fields alongside the dialog's own state.
        final Bundle state = super.onSaveInstanceState();
        state.putInt(STATE_DAYS, this.durationPicker.getCurrentDays());
        state.putInt(STATE_HOURS, this.durationPicker.getCurrentHours());
        state.putInt(STATE_MINUTES, this.durationPicker.getCurrentMinutes());
        state.putInt(STATE_SECONDS, this.durationPicker.getCurrentSeconds());
        return state;
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so an absent unit restores as zero.
        final int daysOfMonth = savedInstanceState.getInt(STATE_DAYS);
        final int hoursOfDay = savedInstanceState.getInt(STATE_HOURS);
        final int minuteOfHour = savedInstanceState.getInt(STATE_MINUTES);
        final int secondsOfMinute = savedInstanceState.getInt(STATE_SECONDS);
        // Applied in the constructor's order; each setter notifies this dialog, so the error text
        // and button follow every restored step.
        this.durationPicker.setCurrentMinutes(minuteOfHour);
        this.durationPicker.setCurrentSeconds(secondsOfMinute);
        this.durationPicker.setCurrentHours(hoursOfDay);
        this.durationPicker.setCurrentDays(daysOfMonth);
        this.durationPicker.setOnTimeChangedListener(this);
    }

    public void setMaxDays(int maxDays) {
        this.durationPicker.setMaxDays(maxDays);
    }

    public void setMaxHours(int maxHours) {
        this.durationPicker.setMaxHours(maxHours);
    }

    public void setMinHours(int minHours) {
        this.durationPicker.setMinHours(minHours);
    }

    public void setMaxSeconds(int maxSeconds) {
        this.durationPicker.setMaxSeconds(maxSeconds);
    }

    public void setMaxMinutes(int maxMinutes) {
        this.durationPicker.setMaxMinutes(maxMinutes);
    }

    public void setMinSeconds(int minSeconds) {
        this.durationPicker.setMinSeconds(minSeconds);
    }

    public void setMinMinutes(int minMinutes) {
        this.durationPicker.setMinMinutes(minMinutes);
    }

    /**
     * Changing a bound does not re-check the current value; it takes effect on the next change.
     */
    public void setMinErrorSeconds(int timeSeconds) {
        minErrorSeconds = timeSeconds;
    }

    public void setMaxErrorSeconds(int timeSeconds) {
        maxErrorSeconds = timeSeconds;
    }
}
