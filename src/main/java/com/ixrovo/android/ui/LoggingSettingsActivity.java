/*
 * Shows and edits the logged-in user's logging setting: manual or continuous mode, sampling
 * interval, test length, storage location and a view-before-save switch, plus the name of a test
 * that may be passed in by intent. The setting is loaded or created in the background while the
 * views are set up, then shared in currentSetting. Each setting edit goes through a picker, dialog
 * or switch, is validated, written into the views and the setting, and saved by
 * updateCurrentSettingInDbAsync. Switching modes slides the manual and continuous groups in and
 * out, with currentMode tracking which one the UI shows. Leaving the screen checks the continuous
 * sample count and rounds the test length to whole intervals before returning the setting and test
 * name as the result.
 */
package com.ixrovo.android.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.Time;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.ChangeTestIDAsyncTask;
import com.ixrovo.android.utils.DefaultValueUtils;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.concurrent.ExecutionException;

public class LoggingSettingsActivity extends BaseActivity {

    /**
     * Intent keys: EXTRA_TEST carries the test in, while EXTRA_LOGGING_SETTING and
     * EXTRA_NEW_TEST_NAME carry the result back to the caller.
     */
    public static final String EXTRA_LOGGING_SETTING = "loggingSettings";
    public static final int MANUAL_LOGGING_SAMPLE_INTERVAL_MIN_SECONDS = 0;
    /**
     * 3600 / 40 evaluates to 90 seconds.
     */
    public static final int MANUAL_LOGGING_SAMPLE_INTERVAL_MAX_SECONDS = 3600 / 40;
    public static final int DUCT_TRAVERSE_SAMPLE_INTERVAL_MAX_SECONDS = 30;
    public static final int TEST_LENGTH_MAX_DAYS = 100;
    /**
     * 8640000 s is 100 days of 86400 s, matching TEST_LENGTH_MAX_DAYS; the test length picker and
     * its OK handler both use it as the upper limit.
     */
    public static final int TEST_LENGTH_MAX_SECONDS = 8640000;
    public static final int ANIMATION_DURATION = 700;
    /**
     * Upper limit on test length divided by continuous interval, checked only when leaving the
     * screen in continuous mode.
     */
    public static final int MAX_SAMPLES_COUNT = 65000;
    public static final String EXTRA_TEST = "test";
    public static final String EXTRA_NEW_TEST_NAME = "newTestName";
    private static final String TAG = "LoggingSettingsActivity";

    @Bind(R.id.grp_test_id) ViewGroup grpTestId;
    @Bind(R.id.txt_test_id) TextView txtTestId;
    @Bind(R.id.btn_manual_save) Button btnManualSave;
    @Bind(R.id.btn_continuous_save) Button btnContinuousSave;
    @Bind(R.id.txt_sampling_interval) TextView txtSamplingInterval;
    @Bind(R.id.grp_manual) ViewGroup grpManual;
    @Bind(R.id.grp_view_before_save) ViewGroup grpViewBeforeSave;
    @Bind(R.id.grp_continous) ViewGroup grpContinuous;
    @Bind(R.id.switch_view_before_save) Switch switchViewBeforeSave;
    @Bind(R.id.grp_test_length) ViewGroup grpTestLength;
    @Bind(R.id.txt_test_length) TextView txtTestLength;
    @Bind(R.id.grp_save_data_to) ViewGroup grpSaveDataTo;
    @Bind(R.id.txt_save_data_to) TextView txtSaveDataTo;
    @Bind(R.id.progress_bar) ProgressBar progressBar;

    /**
     * Null until the load in populateViewsFromSetting finishes its background step; onBackPressed
     * and onViewBeforeSaveChanged check for null because they can run before then.
     */
    private LoggingSetting currentSetting;
    /**
     * Index 0 is the SD card option and index 1 the device option; populateViewsFromSetting and
     * onSaveDataToClicked map saveDataTo values 2 and 1 onto these indexes.
     */
    private String[] storageOptions;
    // logging mode shown in the UI: 0 = none yet, 1 = manual, 2 = continuous
    private int currentMode = 0;
    /**
     * Null when the screen is opened without EXTRA_TEST; the test ID row is then hidden and the
     * result carries no EXTRA_NEW_TEST_NAME.
     */
    private Test currentTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's init takes the layout; initFields, initViews and initListeners below
        // override its hooks and each calls its base version first.
        init(R.layout.activity_logging_settings);
    }

    @Override
    protected void initFields() {
        super.initFields();
        // getSerializableExtra returns null when the intent has no EXTRA_TEST, which leaves the
        // test ID features off.
        currentTest = (Test) getIntent().getSerializableExtra(EXTRA_TEST);
        storageOptions = new String[]{getString(R.string.storage_option_sd_card),
                getString(R.string.storage_option_device)};
    }

    @Override
    protected void initViews() {
        super.initViews();
        toolbarSetup();

        if (currentTest != null) {
            txtTestId.setText(currentTest.getName());
        } else {
            grpTestId.setVisibility(View.GONE);
        }

        UserPrefs.getActiveLicense(this).getLicenseType();
        // Without SD card permission in the active license, the storage value is greyed out;
        // onSaveDataToClicked also refuses to open the chooser in that case.
        if (!UserPrefs.getActiveLicense(this).getCanSaveTestOnSdCard()) {
            txtSaveDataTo.setTextColor(ContextCompat.getColor(this, R.color.grey_b3));
        }

        // Starts the asynchronous load; the views keep their layout defaults until its
        // onPostExecute fills them.
        populateViewsFromSetting();
    }

    private void toolbarSetup() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.title_activity_logging_settings));
    }

    private void populateViewsFromSetting() {
        new AutoAsyncTask<Void, Void, Void>(true) {

            private Context context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The container is disabled and the progress bar shown for as long as the load
                // runs; onPostExecute restores both.
                getContainerView().setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // The activity is captured here on the UI thread for doInBackground to use, and it
                // is cleared again in onPostExecute.
                context = LoggingSettingsActivity.this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                LoggingSettingDatabaseAdapter settingDbAdapter = new LoggingSettingDatabaseAdapter(context);
                // Runs off the UI thread; a user with no stored row gets a default setting that is
                // built and inserted, so later loads find that row.
                currentSetting = settingDbAdapter
                        .findByUserId(UserPrefs.getLoggedInUser(context).getId());
                if (currentSetting == null) {
                    currentSetting = DefaultValueUtils.buildDefaultSetting(
                            UserPrefs.getLoggedInUser(getApplicationContext()).getId());
                    settingDbAdapter.insert(currentSetting);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                // currentMode starts at 0, so this first call applies the loaded mode without
                // animation whenever the stored mode differs from 0.
                updateModeUI(false);

                Time samplingIntervalTime;
                // Each mode keeps its own interval in the setting; the row shows the one for the
                // loaded mode.
                if (currentSetting.isManualMode()) {
                    samplingIntervalTime =
                            new Time(currentSetting.getSamplingIntervalManualSeconds());
                } else {
                    samplingIntervalTime =
                            new Time(currentSetting.getSamplingIntervalContinuousSeconds());
                }

                int hours = samplingIntervalTime.getHours();
                // The interval is shown without days, so a one-day count is shown as 24 hours
                // instead of 0; the 86400 s cap in onSamplingIntervalClicked makes one day the
                // most it can hold.
                if (samplingIntervalTime.getDays() == 1) {
                    hours = 24;
                }

                txtSamplingInterval.setText(LocaleFormatUtils.formatTimeAsDuration(
                        hours,
                        samplingIntervalTime.getMinutes(),
                        samplingIntervalTime.getSeconds()));

                // option 0 is the SD card (save target 2), option 1 the device
                txtSaveDataTo.setText(storageOptions[currentSetting.getSaveDataTo() != 2 ? 1 : 0]);

                // The test length is shown with days, since it can reach 100 days.
                Time testLengthTime = new Time(currentSetting.getTestLengthSeconds());
                txtTestLength.setText(LocaleFormatUtils.formatTimeAsDuration(
                        testLengthTime.getDays(),
                        testLengthTime.getHours(),
                        testLengthTime.getMinutes(),
                        testLengthTime.getSeconds()));

                // If this changes the switch state, the checked-change listener fires and saves
                // the setting again through onViewBeforeSaveChanged.
                switchViewBeforeSave.setChecked(currentSetting.isViewBeforeSave());

                getContainerView().setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // Dropped so the finished task no longer holds the activity.
                context = null;
            }

        };
    }

    private void updateModeUI(boolean animate) {
        // Acts only when the setting's mode differs from the one the UI shows, so pressing the
        // button of the mode that is already active starts no animation.
        if (currentSetting.getLoggingMode() != currentMode) {
            if (currentSetting.isManualMode()) {
                currentMode = 1;
                // Manual: the manual group comes in and the continuous group leaves to the right;
                // the filled left button marks manual as active.
                showView(grpManual, animate);
                hideView(grpContinuous, false, animate);

                btnManualSave.setTextColor(ContextCompat.getColor(this, R.color.white));
                btnManualSave.setBackground(ContextCompat.getDrawable(this, R.drawable.left_button_fill));

                btnContinuousSave.setTextColor(ContextCompat.getColor(this, R.color.primary));
                btnContinuousSave.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.right_button));
            } else { // continuous
                currentMode = 2;
                // Continuous: the manual group leaves to the left and the continuous group comes
                // in, so the two groups always slide in opposite directions.
                hideView(grpManual, true, animate);
                showView(grpContinuous, animate);

                btnManualSave.setTextColor(ContextCompat.getColor(this, R.color.primary));
                btnManualSave.setBackground(ContextCompat.getDrawable(this, R.drawable.left_button));

                btnContinuousSave.setTextColor(ContextCompat.getColor(this, R.color.white));
                btnContinuousSave.setBackground(ContextCompat.getDrawable(this, R.drawable.right_button_fill));
            }

            Time samplingIntervalTime =
                    new Time(currentSetting.getSamplingIntervalSeconds());

            txtSamplingInterval.setText(LocaleFormatUtils.formatTimeAsDuration(
                    samplingIntervalTime.getHours(),
                    samplingIntervalTime.getMinutes(),
                    samplingIntervalTime.getSeconds()));
        }
    }

    private void hideView(final ViewGroup view, boolean hideLeft, boolean animate) {
        final int directionChanger = hideLeft ? -1 : 1; // -1 to the left, 1 to the right
        // Any running slide on this view is cancelled first, so a pending show animation does not
        // keep moving it back.
        view.animate().cancel();

        // An offset of the full root width moves the group off screen; for example, a 1080 px wide
        // root gives -1080 for a left hide and 1080 for a right one. Before the first layout the
        // width is 0, and the group is only hidden.
        int translationX = directionChanger * view.getRootView().getWidth();
        if (animate) {
            // The group stays visible while it slides and is set GONE only when the slide ends, so
            // the layout collapses after the animation.
            view.animate().translationX(translationX)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // do nothing
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // do nothing
                        }

                    })
                    .start();
        } else {
            // Without animation the offset is applied at once, so a later animated showView still
            // slides the group in from the side it left by.
            view.setTranslationX(translationX);
            view.setVisibility(View.GONE);
        }
    }

    private void showView(ViewGroup view, boolean animate) {
        // Made visible before sliding so the slide back to 0 can be seen.
        view.setVisibility(View.VISIBLE);
        if (animate) {
            ViewPropertyAnimator viewPropertyAnimator = view.animate();
            // The listener set by hideView stays attached to this view's animator. It is cleared
            // before cancel, because cancelling also fires onAnimationEnd, which would set the
            // view GONE again, and so that the end of this slide-in does not hide it either.
            viewPropertyAnimator.setListener(null);
            viewPropertyAnimator.cancel();
            // Slides from wherever the last hide left it, a full root width to either side, back
            // to its laid-out position.
            viewPropertyAnimator.translationX(0f).setDuration(ANIMATION_DURATION);
            viewPropertyAnimator.start();
        } else {
            view.animate().cancel();
            view.setTranslationX(0f);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Set in code rather than through the binder; CompoundButton calls it only when the
        // checked state actually changes, and that includes changes made by setChecked.
        switchViewBeforeSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onViewBeforeSaveChanged(isChecked);
            }

        });
    }

    @OnClick(R.id.grp_test_id)
    void onTestIdClicked() {
        // Nothing happens without a test; the row is hidden in that case anyway.
        if (currentTest != null) {
            LimitedWordEntryDialog limitedWordEntryDialog =
                    new LimitedWordEntryDialog(this, getString(R.string.save), true,
                            getString(R.string.change_test_id), getString(R.string.test_name),
                            currentTest.getName(),
                            getString(R.string.warning_test_id_name_dialog),
                            20,
                            new char[]{'#', '$', '%', '&', '*', '+', '<', '=', '>', '@', '^', '_', '|', '~'},
                            new LimitedWordEntryDialog.UseErrorCheckDelegate(0),
                            new LimitedWordEntryDialog.UseEnglishLettersRestriction(0),
                            new LimitedWordEntryDialog.OnLimitedDialogListener() {
                                @Override
                                public void onSave(String newName) {
                                    // do nothing
                                }

                                @Override
                                public void onCancel() {
                                    // do nothing
                                }

                                @Override
                                public LimitedWordDialogError checkForError(String newName) {
                                    LimitedWordDialogError error = new LimitedWordDialogError();
                                    // Names that are equal after trimming count as no change: no
                                    // database work starts and no error is set.
                                    if (currentTest.getName().trim().equals(newName.trim())) {
                                        error.setError(false);
                                    } else {
                                        ChangeTestIDAsyncTask
                                                updateDatabaseTask =
                                                new ChangeTestIDAsyncTask(LoggingSettingsActivity.this, currentTest);
                                        // Runs on the thread pool instead of the default serial
                                        // executor, so the blocking get() below does not wait
                                        // behind other queued AsyncTasks; the calling thread is
                                        // held until the rename task finishes.
                                        updateDatabaseTask
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                        new String[]{newName});
                                        try {
                                            error = updateDatabaseTask.get();
                                            if (error.isError()) {
                                                // txtTestId still shows the last accepted name, so
                                                // that is the value restored into currentTest when
                                                // the task reports an error.
                                                currentTest.setName(txtTestId.getText().toString().trim()); // roll back
                                            } else {
                                                // On success the row shows the name now held by
                                                // currentTest.
                                                txtTestId.setText(currentTest.getName());
                                            }
                                        } catch (InterruptedException | ExecutionException e) {
                                            // If the wait is interrupted or the task fails, only a
                                            // log entry is written and the error object created
                                            // above is returned as it is.
                                            Log.e(TAG, "Error occurred", e);
                                        }
                                    }
                                    return error;
                                }
                            });
            limitedWordEntryDialog.show();
        }
    }

    /**
     * Saves currentSetting off the UI thread while the screen is disabled; onBackPressed set to
     * true means the save is part of leaving the screen and is followed by the
     * test-length-corrected dialog.
     */
    private void updateCurrentSettingInDbAsync(final boolean onBackPressed) {
        // handle an Exception thrown while updating the database
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getContainerView().setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                LoggingSettingDatabaseAdapter settingDatabaseAdapter = new LoggingSettingDatabaseAdapter(LoggingSettingsActivity.this);
                try {
                    // A constraint failure is only logged; onPostExecute still runs and re-enables
                    // the screen just as after a successful write.
                    settingDatabaseAdapter.update(currentSetting);
                } catch (SQLiteConstraintException e) {
                    Log.e(TAG, "Error with writing setting to DB", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                progressBar.setVisibility(View.GONE);
                getContainerView().setEnabled(true);
                // The dialog appears only after the write has finished, so the corrected length
                // shown to the user is already saved.
                if (onBackPressed) {
                    showTestLengthCorrectedDialog();
                }
            }
        };
    }

    private void showTestLengthCorrectedDialog() {
        // Not cancellable, so OK is the only way out; it calls onBackPressed again, which now
        // finds a length divisible by the interval and finishes unless the sample count check
        // stops it.
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(String
                        .format(getString(R.string.test_length_corrected_message),
                                LocaleFormatUtils.durationTimeFormatWithSeconds(currentSetting
                                        .getTestLengthSeconds())))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }

                        })
                        .setCancelable(false)
                        .show();
    }

    @OnClick(R.id.btn_continuous_save)
    void onContinuousSaveClicked() {
        // Mode 2 is continuous; values are corrected after the UI switch and before the save, so
        // the saved setting already holds any corrected test length.
        currentSetting.setLoggingMode(2);
        updateModeUI(true);
        correctValues();
        updateCurrentSettingInDbAsync(false);
    }

    private void correctValues() {
        int samplingIntervalSeconds = currentSetting.getSamplingIntervalSeconds();
        int testLengthSeconds = currentSetting.getTestLengthSeconds();

        // Example: an interval of 600 s with a test length of 300 s gives a new length of 660 s,
        // one minute beyond the interval, which is shown and reported as auto-corrected. Equal
        // values are left alone.
        if (samplingIntervalSeconds > testLengthSeconds) {
            currentSetting.setTestLengthSeconds(samplingIntervalSeconds + 60);
            Time testLengthTime = new Time(currentSetting.getTestLengthSeconds());
            txtTestLength.setText(LocaleFormatUtils.formatTimeAsDuration(
                    testLengthTime.getDays(),
                    testLengthTime.getHours(),
                    testLengthTime.getMinutes(),
                    testLengthTime.getSeconds()));
            showError(getString(R.string.error_auto_corrected_values));
        }
    }

    @OnClick(R.id.btn_manual_save)
    void onManualSaveClicked() {
        // Mode 1 is manual; no values are corrected, since the test length is only ever compared
        // with the continuous interval.
        currentSetting.setLoggingMode(1);
        updateModeUI(true);
        updateCurrentSettingInDbAsync(false);
    }

    @OnClick(R.id.grp_sampling_interval)
    void onSamplingIntervalClicked() {
        Time samplingTime = new Time(currentSetting.getSamplingIntervalSeconds());
        int hours = samplingTime.getHours();
        // A one-day count is passed to the picker as 24 hours, matching how the row displays it.
        if (samplingTime.getDays() == 1) {
            hours = 24;
        }
        DurationPickerDialog durationPickerDialog = null;
        // Continuous mode lets the picker reach 24 h 59 m 59 s, and the OK handler then caps the
        // value at 24 h. Manual mode picks at most 1 min 59 s and is seeded with its minutes and
        // seconds.
        if (currentMode == 2) {
            durationPickerDialog =
                    new DurationPickerDialog(this, 0, hours, samplingTime.getMinutes(), samplingTime
                            .getSeconds(), true, false, false);
            durationPickerDialog.setMaxMinutes(59);
            durationPickerDialog.setMaxHours(24);
        } else {
            durationPickerDialog =
                    new DurationPickerDialog(this, 0, 0, samplingTime.getMinutes(),
                            samplingTime.getSeconds(), true, false, false);
            durationPickerDialog.setMinSeconds(MANUAL_LOGGING_SAMPLE_INTERVAL_MIN_SECONDS);
            durationPickerDialog.setMaxSeconds(59);
            durationPickerDialog.setMinMinutes(0);
            durationPickerDialog.setMaxMinutes(1);
            durationPickerDialog.setMinHours(0);
            durationPickerDialog.setMaxHours(0);
        }

        // In continuous mode the picker also gets an error range from 0 to the test length in
        // seconds; this check keys on the setting's mode, while the picker ranges above key on
        // currentMode.
        if (currentSetting.getLoggingMode() == 2) {
            durationPickerDialog.setMaxErrorSeconds(currentSetting.getTestLengthSeconds());
            durationPickerDialog.setMinErrorSeconds(0);
        }
        // Cancel sits on the neutral button and just closes the dialog.
        durationPickerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }

                });
        // A final copy is needed so the anonymous listener can read the picker's values.
        final DurationPickerDialog finalDurationPickerDialog = durationPickerDialog;
        durationPickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int days = finalDurationPickerDialog.getCurrentDays();
                        int hours = finalDurationPickerDialog.getCurrentHours();
                        int minutes = finalDurationPickerDialog.getCurrentMinutes();
                        int seconds = finalDurationPickerDialog.getCurrentSeconds();
                        Time newSamplingTime = new Time(days, hours, minutes, seconds);

                        // Checks run in order: zero, over one day (86400 s), then in continuous
                        // mode the interval must not exceed the test length. Example: a test
                        // length of 3600 s and a pick of 1:00:01 (3601 s) shows an error and saves
                        // nothing; 3600 s is accepted.
                        if (newSamplingTime.getTimeInSeconds() == 0) {
                            showError(getString(R.string.error_sampling_interval_zero));
                        } else if (newSamplingTime.getTimeInSeconds() > 86400) {
                            showError(getString(R.string.error_sampling_interval_too_big));
                        } else if (currentSetting.getLoggingMode() == 2) {
                            Time testLength = new Time(currentSetting.getTestLengthSeconds());
                            if (newSamplingTime.before(testLength) || newSamplingTime
                                    .equals(testLength)) {

                                txtSamplingInterval.setText(LocaleFormatUtils.formatTimeAsDuration(
                                        newSamplingTime.getHours(),
                                        newSamplingTime.getMinutes(),
                                        newSamplingTime.getSeconds()));

                                // Only the continuous interval changes; the manual value stays as
                                // it was for when the mode is switched back.
                                currentSetting.setSamplingIntervalContinuousSeconds(newSamplingTime
                                        .getTimeInSeconds());

                                updateCurrentSettingInDbAsync(false);
                            } else {
                                showError(getString(R.string.error_sampling_interval));
                            }
                        } else {
                            // Manual intervals are not compared with the test length; the picker
                            // limits and the zero and one-day checks are their only bounds.
                            txtSamplingInterval.setText(LocaleFormatUtils.formatTimeAsDuration(
                                    newSamplingTime.getHours(),
                                    newSamplingTime.getMinutes(),
                                    newSamplingTime.getSeconds()));

                            currentSetting.setSamplingIntervalManualSeconds(newSamplingTime
                                    .getTimeInSeconds());
                            updateCurrentSettingInDbAsync(false);
                        }
                    }
                });
        durationPickerDialog.setTitle(getString(R.string.pick_sampling_interval));
        durationPickerDialog.show();
    }

    @OnClick(R.id.grp_test_length)
    void onTestLengthClicked() {
        // Seeded with the current test length split into days, hours, minutes and seconds; days
        // can go up to TEST_LENGTH_MAX_DAYS.
        final Time testLengthTime = new Time(currentSetting.getTestLengthSeconds());
        final DurationPickerDialog durationPickerDialog =
                new DurationPickerDialog(this, testLengthTime.getDays(), testLengthTime.getHours(),
                        testLengthTime.getMinutes(), testLengthTime.getSeconds(), false, false,
                        false);
        durationPickerDialog.setMaxDays(TEST_LENGTH_MAX_DAYS);
        durationPickerDialog.setMinimumPickerValue(1);
        // The picker is given an error range from the continuous interval up to 100 days in
        // seconds.
        durationPickerDialog.setMinErrorSeconds(currentSetting.getSamplingIntervalContinuousSeconds());
        durationPickerDialog.setMaxErrorSeconds(new Time(TEST_LENGTH_MAX_DAYS, 0, 0, 0).getTimeInSeconds());
        durationPickerDialog.setMaximumPickerValue(TEST_LENGTH_MAX_SECONDS);
        durationPickerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        durationPickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int days = durationPickerDialog.getCurrentDays();
                        int hours = durationPickerDialog.getCurrentHours();
                        int minutes = durationPickerDialog.getCurrentMinutes();
                        int seconds = durationPickerDialog.getCurrentSeconds();
                        Time newTime = new Time(days, hours, minutes, seconds);

                        // Checks: zero, over 8640000 s, then the length must be at least the
                        // continuous interval whatever the current mode. Example: with an interval
                        // of 60 s a pick of 30 s shows an error, while 60 s is accepted.
                        if (newTime.getTimeInSeconds() == 0) {
                            showError(getString(R.string.error_test_length_zero));
                        } else if (newTime.getTimeInSeconds() > TEST_LENGTH_MAX_SECONDS) {
                            showError(getString(R.string.error_test_length_too_big));
                        } else {
                            Time samplingInterval =
                                    new Time(currentSetting
                                            .getSamplingIntervalContinuousSeconds());
                            if (newTime.after(samplingInterval) || newTime
                                    .equals(samplingInterval)) {
                                txtTestLength.setText(LocaleFormatUtils.formatTimeAsDuration(
                                        newTime.getDays(),
                                        newTime.getHours(),
                                        newTime.getMinutes(),
                                        newTime.getSeconds()));
                                // Only the length is stored; rounding it to a multiple of the
                                // interval is left to onBackPressed.
                                currentSetting.setTestLengthSeconds(newTime.getTimeInSeconds());
                                updateCurrentSettingInDbAsync(false);
                            } else {
                                showError(getString(R.string.error_test_length));
                            }
                        }

                    }

                });
        durationPickerDialog.setTitle(getString(R.string.pick_test_length));
        durationPickerDialog.show();
    }

    @OnClick(R.id.grp_save_data_to)
    void onSaveDataToClicked() {
        // The chooser opens only under a license that allows SD card storage; otherwise an error
        // is shown in the container and the setting stays unchanged.
        if (UserPrefs.getActiveLicense(this).getCanSaveTestOnSdCard()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.pick_save_location))
                    .setItems(storageOptions, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 (SD card) stores 2 and item 1 (device) stores 1, the inverse
                            // of the mapping used in populateViewsFromSetting.
                            if (which == 0) {
                                currentSetting.setSaveDataTo(2);
                            } else if (which == 1) {
                                currentSetting.setSaveDataTo(1);
                            }
                            txtSaveDataTo.setText(storageOptions[which]);
                            updateCurrentSettingInDbAsync(false);
                        }

                    });

            builder.create().show();
        } else {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        }
    }

    private void onViewBeforeSaveChanged(boolean checked) {
        // The switch can fire before the setting has loaded; such changes are ignored and not
        // saved.
        if (currentSetting != null) {
            currentSetting.setViewBeforeSave(checked);
            updateCurrentSettingInDbAsync(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The toolbar's up arrow goes through onBackPressed, so it gets the same checks and
        // returns the same result as the back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Before the setting has loaded, the screen closes without setting a result.
        if (currentSetting == null) {
            super.onBackPressed();
            return;
        }
        // Continuous mode only: too many samples keeps the user here with a warning; otherwise a
        // length that is not a whole number of intervals is rounded and saved, and the screen
        // closes only from the confirming dialog. The sample check comes first, so a rounded-up
        // length is checked again on the next pass.
        if (currentSetting.getLoggingMode() == 2 && exceedsMaxSamplesCount()) {
            showMaxSamplesCountExceedDialog();
        } else if (currentSetting.getLoggingMode() == 2 && !isTestLengthDivisibleToSampleLength()) {
            currentSetting.setTestLengthSeconds(calculateNewTestLengthSeconds());
            updateCurrentSettingInDbAsync(true);
        } else {
            Intent returnIntent = new Intent();
            if (currentTest != null) {
                returnIntent.putExtra(EXTRA_NEW_TEST_NAME, currentTest.getName());
            }
            // The setting and the optional new test name go back to the caller with RESULT_OK.
            returnIntent.putExtra(EXTRA_LOGGING_SETTING, currentSetting);
            setResult(Activity.RESULT_OK, returnIntent);
            super.onBackPressed();
        }
    }

    private void showMaxSamplesCountExceedDialog() {
        // OK just dismisses the dialog, so the user stays on the screen to change the length or
        // the interval.
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(String
                        .format(getString(R.string.samples_number_exceeded_warning),
                                getSamplesCount())).setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .show();
    }

    private int calculateNewTestLengthSeconds() {
        int newTestLengthSeconds;
        // Rounds up to the next multiple of the interval, or down when that would pass the 100-day
        // maximum. Example: 100 s at 30 s gives 100 - 10 + 30 = 120 s; 8630000 s at 70000 s gives
        // 8680000, which is over the limit, so the result is 8610000 s.
        newTestLengthSeconds = currentSetting.getTestLengthSeconds() - currentSetting.getTestLengthSeconds()
                % currentSetting.getSamplingIntervalContinuousSeconds()
                + currentSetting.getSamplingIntervalContinuousSeconds();
        if (newTestLengthSeconds > TEST_LENGTH_MAX_SECONDS) {
            newTestLengthSeconds = newTestLengthSeconds - currentSetting.getSamplingIntervalContinuousSeconds();
        }
        return newTestLengthSeconds;
    }

    private boolean isTestLengthDivisibleToSampleLength() {
        // Uses the continuous interval whatever mode the setting is in; onBackPressed calls it
        // only in continuous mode.
        return currentSetting.getTestLengthSeconds() % currentSetting.getSamplingIntervalContinuousSeconds() == 0;
    }

    private boolean exceedsMaxSamplesCount() {
        return getSamplesCount() > MAX_SAMPLES_COUNT;
    }

    private int getSamplesCount() {
        // Integer division drops a partial last interval. Example: 86400 s at a 1 s interval gives
        // 86400 samples, above 65000; at 2 s it gives 43200.
        return currentSetting.getTestLengthSeconds() / currentSetting.getSamplingIntervalContinuousSeconds();
    }

}
