/*
 * A compound duration input built from up to four NumberPickers for days, hours, minutes and
 * seconds, inflated from one layout, with each unit hidden when its enable flag is off. Every
 * picker change stores the new unit in a current* field and reports all four fields to a single
 * OnTimeChangedListener. The default listener installed by init converts the parts to seconds and
 * snaps totals outside the configured minimum and maximum back into range. Otherwise it carries or
 * borrows between neighbouring pickers when a lower one wraps. Enable flags are read from XML
 * attributes before init runs, because the setup methods consult them when configuring each
 * picker.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.TimeFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DurationPicker extends FrameLayout {

    private static final String TAG = "DurationPicker";

    /**
     * Ranges applied by the setup methods; the hour maximum is raised to 24 when days are
     * disabled, and the public setMin/setMax methods can override these ranges afterwards.
     */
    private static final int DAYS_VALUE_MIN = 0;
    private static final int DAYS_VALUE_MAX = 100;
    private static final int HOURS_VALUE_MIN = 0;
    private static final int HOURS_VALUE_MAX = 23;
    private static final int MINUTES_VALUE_MIN = 0;
    private static final int MINUTES_VALUE_MAX = 59;
    private static final int SECONDS_VALUE_MIN = 0;
    private static final int SECONDS_VALUE_MAX = 59;

    private NumberPicker pickerDays;
    private NumberPicker pickerHour;
    private NumberPicker pickerMinute;
    private NumberPicker pickerSecond;
    /**
     * Receives every change; init always installs one, and notifications call it without a null
     * check, so it must not be set to null.
     */
    private OnTimeChangedListener onTimeChangedListener;

    /**
     * Current value of each unit as last set by a picker, a setter or setPickerToValue; the
     * getters and every notification read these fields rather than the pickers.
     */
    private int currentDays = 0;
    private boolean enableDays = true;
    private boolean enableHours = true;
    private boolean enableMinutes = true;
    private boolean enableSeconds = true;
    private int currentHours = 0;
    private int currentMinutes = 0;
    private int currentSeconds = 0;
    /**
     * Bounds in seconds for the default listener's snapping; zero disables a check, and the
     * maximum is also ignored unless it exceeds the minimum.
     */
    private int minimumPickerValue;
    private int maximumPickerValue;

    /**
     * Unit values seen by the previous default-listener call, used to spot a wrap such as 59 to 0;
     * they are not updated when a total is snapped.
     */
    private int previousHours = 0;
    private int previousMinutes = 0;
    private int previousSeconds = 0;

    public DurationPicker(final Context context) {
        super(context);
        // Without attributes all four units stay enabled.
        init();
    }

    public DurationPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before init, since the setup methods decide visibility, ranges
        // and listeners from the enable flags.
        setupByCustomAttrs(context, attrs);
        init();
    }

    public DurationPicker(final Context context, final AttributeSet attrs,
                          final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupByCustomAttrs(context, attrs);
        init();
    }

    private void setupByCustomAttrs(final Context context, final AttributeSet attrs) {
        // Each flag falls back to its current field value, true, when the attribute is absent; the
        // TypedArray is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DurationPicker, 0, 0);
        enableDays = a.getBoolean(R.styleable.DurationPicker_enable_days_picker, enableDays);
        enableHours = a.getBoolean(R.styleable.DurationPicker_enable_hours_picker, enableHours);
        enableMinutes = a
                .getBoolean(R.styleable.DurationPicker_enable_minutes_picker, enableMinutes);
        enableSeconds = a
                .getBoolean(R.styleable.DurationPicker_enable_seconds_picker, enableSeconds);
        a.recycle();
    }

    /**
     * Only stored; it takes effect on the next change the default listener sees, not immediately.
     */
    public void setMinimumPickerValue(int timeSeconds) {
        minimumPickerValue = timeSeconds;
    }

    public void setMaximumPickerValue(int timeSeconds) {
        maximumPickerValue = timeSeconds;
    }

    private void init() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.widget_duration_picker, this, true);

        setupDayPicker();
        setupHourPicker();
        setupMinutePicker();
        setupSecondPicker();

        // Default listener; replacing it through setOnTimeChangedListener also removes the
        // clamping and carrying below, since they live only here.
        setOnTimeChangedListener(
                new OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(DurationPicker view, int daysOfMonth,
                                              int hoursOfDay, int minuteOfHour, int secondOfMinute) {

                        Log.d(TAG, daysOfMonth + "d:" + hoursOfDay + "h:" + minuteOfHour + "m:" + secondOfMinute);

                        // Example: 1 day, 2 hours, 3 minutes and 4 seconds give 86400 + 7200 + 180
                        // + 4 = 93784 seconds.
                        int currentTimeInSeconds = daysOfMonth * 24 * 60 * 60 + hoursOfDay * 60 * 60 + minuteOfHour * 60 + secondOfMinute;

                        // A minimum of zero means no lower bound; snapping calls setPickerToValue,
                        // which for a supported combination notifies again and re-enters this
                        // listener with an in-range total.
                        if (minimumPickerValue > 0 && currentTimeInSeconds < minimumPickerValue) {
                            Log.d(TAG, "lower than minimum");

                            // Set value on picker to minimum

                            setPickerToMinimumValue();
                        } else if (maximumPickerValue > 0 && maximumPickerValue > minimumPickerValue && currentTimeInSeconds > maximumPickerValue) {
                            // Reached only for a positive maximum above the minimum; a maximum at
                            // or below a set minimum is ignored.
                            Log.d(TAG, "greater than maximum");

                            // Set value on picker to maximum

                            setPickerToMaximumValue();

                        } else {
                            // Seconds wrapped forward from 59 to 0, so the minute picker is
                            // stepped up: 4 min 59 s scrolled to 0 s becomes 5 min 0 s.
                            // previousSeconds is updated before the step so that, if the minute
                            // change re-enters this listener, the same wrap is not carried twice.
                            if (secondOfMinute == 0 && previousSeconds == 59 && enableMinutes) {
                                Log.d(TAG, "if1");
                                previousSeconds = secondOfMinute;
                                changeValueByOne(pickerMinute, true);
                            }
                            // A backward wrap from 0 to 59 borrows a minute: 5 min 0 s scrolled to
                            // 59 s becomes 4 min 59 s.
                            if (secondOfMinute == 59 && previousSeconds == 0 && enableMinutes) {
                                Log.d(TAG, "if2");
                                previousSeconds = secondOfMinute;
                                changeValueByOne(pickerMinute, false);
                            }
                            // The same carry one level up; a minute wrap caused by a seconds carry
                            // is handled here when that minute change is reported.
                            if (minuteOfHour == 0 && previousMinutes == 59 && enableHours) {
                                Log.d(TAG, "if3");
                                previousMinutes = minuteOfHour;
                                changeValueByOne(pickerHour, true);
                            }
                            if (minuteOfHour == 59 && previousMinutes == 0 && enableHours) {
                                Log.d(TAG, "if4");
                                previousMinutes = minuteOfHour;
                                changeValueByOne(pickerHour, false);
                            }
                            // Hours wrapping 23 to 0 add a day; every carry needs the higher unit
                            // enabled, otherwise only the lower picker changes.
                            if (hoursOfDay == 0 && previousHours == 23 && enableDays) {
                                Log.d(TAG, "if5");
                                previousHours = hoursOfDay;
                                changeValueByOne(pickerDays, true);
                            }
                            if (hoursOfDay == 23 && previousHours == 0 && enableDays) {
                                Log.d(TAG, "if6");
                                previousHours = hoursOfDay;
                                changeValueByOne(pickerDays, false);
                            }
                            // Remember this call's values for the next wrap check; this comes
                            // after the carries so that they compare against the previous call's
                            // values.
                            previousSeconds = secondOfMinute;
                            previousHours = hoursOfDay;
                            previousMinutes = minuteOfHour;
                        }
                    }
                });
    }

    private void setPickerToMaximumValue() {
        setPickerToValue(maximumPickerValue);
    }

    /**
     * Without a seconds picker the minimum is rounded up to a whole minute, so the snapped total
     * is not below it.
     */
    private void setPickerToMinimumValue() {
        // Example: a minimum of 61 seconds becomes (61 + 59) / 60 * 60 = 120, while 120 stays 120.
        setPickerToValue(enableSeconds ? minimumPickerValue : (minimumPickerValue + 59) / 60 * 60);
    }

    /**
     * Splits a total in seconds across the enabled pickers, and any larger unit that is disabled
     * rolls into the next smaller one. Only these five combinations set values. Any other
     * combination leaves the pickers unchanged and does not notify the listener, which would
     * snap the same total again.
     */
    private void setPickerToValue(final int valueInSeconds) {
        // All units shown: 93784 seconds splits into 1 day, 2 hours, 3 minutes and 4 seconds, each
        // step subtracting what the larger units already took.
        if (enableDays && enableHours && enableMinutes && enableSeconds) {
            currentDays = (valueInSeconds / (24 * 60 * 60));
            pickerDays.setValue(currentDays);
            int s = currentDays * 24 * 60 * 60;

            currentHours = ((valueInSeconds - s) / (60 * 60));
            pickerHour.setValue(currentHours);
            s = s + currentHours * 60 * 60;

            currentMinutes = (valueInSeconds - s) / 60;
            pickerMinute.setValue(currentMinutes);

            currentSeconds = valueInSeconds % 60;
            pickerSecond.setValue(currentSeconds);
        } else if (enableDays && enableHours && enableMinutes && !enableSeconds) {
            currentDays = (valueInSeconds / (24 * 60 * 60));
            pickerDays.setValue(currentDays);
            int s = currentDays * 24 * 60 * 60;

            currentHours = ((valueInSeconds - s) / (60 * 60));
            pickerHour.setValue(currentHours);
            s = s + currentHours * 60 * 60;

            currentMinutes = (valueInSeconds - s) / 60;
            pickerMinute.setValue(currentMinutes);

            currentSeconds = 0;
        } else if (!enableDays && enableHours && enableMinutes && enableSeconds) {
            currentHours = valueInSeconds / (60 * 60);
            pickerHour.setValue(currentHours);
            int s = currentHours * 60 * 60;

            currentMinutes = (valueInSeconds - s) / 60;
            pickerMinute.setValue(currentMinutes);

            currentSeconds = valueInSeconds % 60;
            pickerSecond.setValue(currentSeconds);
        } else if (!enableDays && !enableHours && enableMinutes && enableSeconds) {
            currentMinutes = valueInSeconds / 60;
            pickerMinute.setValue(currentMinutes);

            currentSeconds = valueInSeconds % 60;
            pickerSecond.setValue(currentSeconds);
        } else if (!enableDays && !enableHours && !enableMinutes && enableSeconds) {
            currentSeconds = valueInSeconds;
            pickerSecond.setValue(currentSeconds);
        } else {
            return;
        }

        // Reports the snapped parts, re-entering the default listener; the total now lies in
        // range, so that call goes on to the wrap checks and refreshes the previous* values.
        onTimeChanged();

    }

    private void setupDayPicker() {
        // A disabled picker is only hidden and gets no formatter, range or listener, so its value
        // changes only through setters or setPickerToValue.
        pickerDays = (NumberPicker) findViewById(R.id.picker_day);
        if (!enableDays) {
            pickerDays.setVisibility(View.GONE);
        } else {
            // Set formatter
            pickerDays.setFormatter(new TimeFormatter("d"));
            // Set range
            pickerDays.setMinValue(DAYS_VALUE_MIN);
            pickerDays.setMaxValue(DAYS_VALUE_MAX);
            // Set listener
            pickerDays.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

                            // Store first, then notify, so the listener sees the new day count
                            // through getCurrentDays.
                            currentDays = newVal;
                            onTimeChanged();
                        }
                    });

            // Called last, once the formatter and range are in place.
            fixInitialFormat(pickerDays);
        }
    }

    private void setupHourPicker() {
        pickerHour = (NumberPicker) findViewById(R.id.picker_hour);
        if (!this.enableHours) {
            pickerHour.setVisibility(View.GONE);
        } else {
            // Set formatter
            pickerHour.setFormatter(new TimeFormatter("h"));
            // Set range
            pickerHour.setMinValue(HOURS_VALUE_MIN);
            pickerHour.setMaxValue(HOURS_VALUE_MAX);
            // Set listener
            pickerHour.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                            currentHours = newVal;
                            onTimeChanged();
                        }
                    });

            fixInitialFormat(pickerHour);
        }
        // Applied even when hours are disabled: without days, the hour picker allows 24 so a full
        // day can be entered as hours.
        if (!enableDays) pickerHour.setMaxValue(24);
    }

    private void setupMinutePicker() {
        pickerMinute = (NumberPicker) findViewById(R.id.picker_minute);
        if (!this.enableMinutes) {
            pickerMinute.setVisibility(View.GONE);
        } else {
            // Set formatter
            pickerMinute.setFormatter(new TimeFormatter("m"));
            // Set range
            pickerMinute.setMinValue(MINUTES_VALUE_MIN);
            pickerMinute.setMaxValue(MINUTES_VALUE_MAX);
            // Set listener
            pickerMinute.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

                            currentMinutes = newVal;
                            onTimeChanged();
                        }
                    });

            fixInitialFormat(pickerMinute);
        }
    }

    private void setupSecondPicker() {
        pickerSecond = (NumberPicker) findViewById(R.id.picker_second);
        if (!this.enableSeconds) {
            pickerSecond.setVisibility(View.GONE);
        } else {
            // Set formatter
            pickerSecond.setFormatter(new TimeFormatter("s"));
            // Set range
            pickerSecond.setMinValue(SECONDS_VALUE_MIN);
            pickerSecond.setMaxValue(SECONDS_VALUE_MAX);
            // Set listener
            pickerSecond.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

                            currentSeconds = newVal;
                            onTimeChanged();
                        }
                    });
            fixInitialFormat(pickerSecond);
        }
    }

    private void fixInitialFormat(final NumberPicker picker) {
        // Forces the picker to apply its formatter to the initially displayed values
        try {
            // Reflectively calls the picker's private changeValueByOne(true); any failure,
            // including the method being absent, is logged and setup continues.
            final Method method = picker.getClass()
                    .getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
        } catch (final Exception e) {
            Log.e(TAG, "Fixing initial picker values failed", e);
        }
    }

    /**
     * These setters only adjust a picker's range; they do not write the current* fields or call
     * the listener themselves, and there is no minimum setter for days.
     */
    public void setMaxDays(int maxDays) {
        pickerDays.setMaxValue(maxDays);
    }

    public void setMaxHours(int maxHours) {
        pickerHour.setMaxValue(maxHours);
    }

    public void setMaxSeconds(int maxSeconds) {
        pickerSecond.setMaxValue(maxSeconds);
    }

    public void setMaxMinutes(int maxMinutes) {
        pickerMinute.setMaxValue(maxMinutes);
    }

    public void setMinHours(int minHours) {
        pickerHour.setMinValue(minHours);
    }

    public void setMinSeconds(int minSeconds) {
        pickerSecond.setMinValue(minSeconds);
    }

    public void setMinMinutes(int minMinutes) {
        pickerMinute.setMinValue(minMinutes);
    }

    /**
     * The default listener from init is overwritten, not chained.
     */
    public void setOnTimeChangedListener(final OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    /**
     * Sends the four stored fields, not values read back from the pickers.
     */
    private void onTimeChanged() {
        this.onTimeChangedListener
                .onTimeChanged(this, this.getCurrentDays(), this.getCurrentHours(), this.getCurrentMinutes(),
                        this.getCurrentSeconds());
    }

    public int getCurrentMinutes() {
        return currentMinutes;
    }

    /**
     * Each setter stores the value, moves its picker and notifies at once, so setting several
     * units in a row reports every intermediate total to the listener.
     */
    public void setCurrentMinutes(final int currentMinutes) {
        this.currentMinutes = currentMinutes;
        updateMinuteDisplay();
    }

    public void setCurrentHours(final int currentHours) {
        this.currentHours = currentHours;
        updateHourDisplay();
    }

    public int getCurrentSeconds() {
        return currentSeconds;
    }

    public void setCurrentSeconds(final int currentSeconds) {
        this.currentSeconds = currentSeconds;
        updateSecondsDisplay();
    }

    public void setCurrentDays(final int currentDays) {
        this.currentDays = currentDays;
        updateDaysDisplay();
    }

    private void updateDaysDisplay() {
        pickerDays.setValue(this.currentDays);
        this.onTimeChangedListener.onTimeChanged(this, this.getCurrentDays(), this.getCurrentHours(),
                this.getCurrentMinutes(),
                this.getCurrentSeconds());
    }

    private void updateHourDisplay() {
        pickerHour.setValue(this.currentHours);
        this.onTimeChangedListener.onTimeChanged(this, this.getCurrentDays(), this.getCurrentHours(),
                this.getCurrentMinutes(),
                this.getCurrentSeconds());
    }

    public int getCurrentHours() {
        return currentHours;
    }

    /**
     * Steps a neighbouring picker by one through NumberPicker's private changeValueByOne; if
     * reflection fails, only the stack trace is printed.
     */
    private void changeValueByOne(final NumberPicker higherPicker, boolean increase) {
        // NumberPicker.changeValueByOne is private, so it is invoked via reflection
        try {
            final Method method = higherPicker.getClass()
                    .getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(higherPicker, increase);
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void updateMinuteDisplay() {
        pickerMinute.setValue(this.currentMinutes);
        this.onTimeChangedListener.onTimeChanged(this, this.getCurrentDays(), this.getCurrentHours(),
                this.getCurrentMinutes(),
                this.getCurrentSeconds());
    }

    private void updateSecondsDisplay() {
        pickerSecond.setValue(this.currentSeconds);
        this.onTimeChangedListener.onTimeChanged(this, this.getCurrentDays(), this.getCurrentHours(),
                this.getCurrentMinutes(),
                this.getCurrentSeconds());
    }

    /**
     * Forwards the state to the minute and second pickers only; the day and hour pickers keep
     * their own enabled state.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        pickerMinute.setEnabled(enabled);
        pickerSecond.setEnabled(enabled);
    }

    public int getCurrentDays() {
        return currentDays;
    }

    /**
     * The callback interface used to indicate the time has been adjusted.
     */

    public interface OnTimeChangedListener {

        /**
         * Called with the four unit values of the duration, each already stored in the picker's
         * fields.
         */
        void onTimeChanged(DurationPicker view, int daysOfMonth, int hoursOfDay, int minuteOfHour,
                           int secondOfMinute);
    }
}
