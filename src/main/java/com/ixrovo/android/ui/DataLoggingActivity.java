/*
 * Runs the probe data-logging screen: it lists the connected probes, records their measurements
 * into the app's database as samples of a test, or hands logging over to the probes' own SD cards.
 * Startup is a chain: the probe list and display settings load first, then the logging setting,
 * current test and sample number, and only then are the countdown timer and the probe listener set
 * up. Live readings come in through probeUpdateListener on a background thread and go to one
 * MeasurementsCollector per probe serial, which writes through the shared SampleWriter. The flags
 * isRecordingToApp, isRecordingToSd, isInReportMode and isInLoggingScreen decide how buttons,
 * probe save-button presses, back presses and lifecycle events behave.
 */
package com.ixrovo.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.DataLoggingService;
import com.ixrovo.android.NotificationUpdater;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.ble.commands.ApplyConfigCommand;
import com.ixrovo.android.ble.commands.DeleteDataCommand;
import com.ixrovo.android.ble.commands.DisconnectCommand;
import com.ixrovo.android.ble.commands.DoDisplayCountDownCommand;
import com.ixrovo.android.ble.commands.LogToSDCardCommand;
import com.ixrovo.android.ble.commands.QueueExecutor;
import com.ixrovo.android.ble.commands.SDAvailabilityCommand;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.StandardActualSetting;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.adapters.MeasurementsAdapter;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CameraManager;
import com.ixrovo.android.utils.ConnectionHelper;
import com.ixrovo.android.utils.CountDownTimerWithSeconds;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.DefaultValueUtils;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.LoggingUtils;
import com.ixrovo.android.utils.MeasurementsCollector;
import com.ixrovo.android.utils.SampleWriter;
import com.ixrovo.android.utils.StandardActualUtils;
import com.ixrovo.android.utils.StorageUtils;
import com.ixrovo.android.utils.TestComparator;
import com.ixrovo.android.utils.TimeStampSynchronizer;
import com.ixrovo.android.utils.UserPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLoggingActivity extends BaseActivity implements SampleWriter.SampleWriterListener,
        MeasurementsCollector.CollectorListener, CameraManager.CameraListener {

    /**
     * The duration counter is hidden when the logging duration is at or below this value, so with
     * 0 it is only hidden for a duration of 0 or less.
     */
    private static final int MINIMUM_SAMPLE_DURATION_SECS = 0;

    /**
     * Logging durations above this many seconds start only if the phone and every probe are
     * charging; otherwise the user gets a warning first.
     */
    private static final int LONG_LOG_DURATION_WARNING_SECS = 90;
    /**
     * Request codes for the child screens. onActivityResult also treats codes 1 and 2 as photo
     * results, so these must stay different from those.
     */
    private static final int REQUEST_LOGGING_SETTINGS = 3;
    private static final int REQUEST_CHOOSE_TEST_ID = 4;
    private static final int REQUEST_TARGET_VALUE = 525;
    private static final int REQUEST_PROBE_SETTINGS = 431;
    private static final String TAG = "DataLoggingActivity";
    /**
     * Null until populateCurrentLoggingSettings runs in populateUIDataAsync; most of the logging
     * flow reads it without a null check, so it must be loaded before any logging starts.
     */
    private LoggingSetting loggingSetting;
    @Bind(R.id.btn_add_comment)
    View btnAddComment;
    @Bind(R.id.btn_add_photo)
    View btnAddPhoto;
    @Bind(R.id.btn_new_test_id)
    View btnNewTestId;
    @Bind(R.id.txt_duration)
    TextView txtDuration;
    @Bind(R.id.grp_logging_container)
    ViewGroup grpLoggingContainer;
    @Bind(R.id.txt_test_id_name)
    TextView txtTestIdName;
    @Bind(R.id.txt_sample_name)
    TextView txtSampleName;
    @Bind(R.id.btn_save)
    ImageButton btnSave;
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;
    @Bind(R.id.grp_card_container)
    ViewGroup grpCardContainer;
    @Bind(R.id.txt_air_density)
    TextView txtAirDensity;
    @Bind(R.id.btn_store)
    View btnStore;
    @Bind(R.id.btn_discard)
    View btnDiscard;

    /**
     * The probe cards. getDisconnectedProbes on this adapter is how the rest of the screen decides
     * which probes are connected.
     */
    private RecyclerView.LayoutManager layoutManager;
    private MeasurementsAdapter adapter;
    private AlertDialog allProbesDisconnectedDialog;
    /**
     * Set from the logged-in user in populateUIDataAsync; used to find or create tests and logging
     * settings.
     */
    private int currentUserId;
    /**
     * Number of samples already stored for currentTest; manual store increments it and the sample
     * writer callback overwrites it.
     */
    private int currentSampleNumber;
    /**
     * Null when the user has no test yet; comment and photo buttons stay disabled until one
     * exists.
     */
    private Test currentTest;

    /**
     * Stored Probe rows of currentTest, keyed by probe serial.
     */
    private HashMap<String, Probe> currentProbes;

    /**
     * The Measurement list each probe serial logs. Each list object is handed to that probe's
     * MeasurementsCollector, so clearing and refilling a list in place reaches an existing
     * collector, while replacing the map needs resetCollectors so new collectors get the new
     * lists.
     */
    private HashMap<String, List<Measurement>> currentMeasurements;
    /**
     * Display and log settings per probe serial; must be filled before populateProbeMeasurements,
     * which reads it without a null check.
     */
    private HashMap<String, List<DisplayAndLogSetting>> currentDisplayAndLogSettings;
    /**
     * Built with the duration current at creation, so it is rebuilt whenever the logging setting
     * changes.
     */
    private CountDownTimerWithSeconds currentCountDownTimer;

    private AlertDialog stopSampleConfirmDialog;
    private AlertDialog discardSampleConfirmDialog;

    /**
     * Shows the toolbar progress item; loggingContainerEnabled keeps it the inverse of the
     * container's enabled state and rebuilds the menu.
     */
    private boolean isActionProgressEnabled;
    /**
     * True while the countdown is running and readings are being collected into the app.
     */
    private boolean isRecordingToApp;
    /**
     * Set once SD logging is started and never cleared here, so later probe failures do not
     * trigger reconnects and onResume leaves the screen.
     */
    private boolean isRecordingToSd;
    /**
     * Kept current by batteryReceiver while the activity is resumed.
     */
    private boolean isPhoneCharging;

    private AlertDialog deleteSdCardsDialog;
    /**
     * View-before-save state of manual mode: the sample is recorded but awaits Store or Discard,
     * and live card updates stop.
     */
    private boolean isInReportMode;
    /**
     * False while a child screen opened from here is on top; probe save-button presses are ignored
     * meanwhile. onActivityResult sets it back.
     */
    private boolean isInLoggingScreen;
    /**
     * One collector per probe serial, created on that probe's first reading after a reset and
     * dropped by resetCollectors.
     */
    private HashMap<String, MeasurementsCollector> collectors = new HashMap<>();
    /**
     * Null until setupBleRelatedData runs, so every use checks for null.
     */
    private ConnectionHelper connectionHelper;
    private SampleWriter sampleWriter;
    /**
     * Timestamp of the first reading after logging starts; 0 means none taken yet. All collectors
     * measure from this shared start.
     */
    private long startLoggingTimestampMillis;
    private CameraManager cameraManager;
    private TimeStampSynchronizer timeStampSynchronizer;

    /**
     * Rebuilds the phone-charging flag from each battery broadcast: it is reset to false, then set
     * true if the status is charging or the plug is USB or AC. A charger of another plug type with
     * a non-charging status therefore reads as not charging.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPhoneCharging = false;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            if (isCharging || usbCharge || acCharge) {
                isPhoneCharging = true;
            }
        }
    };

    /**
     * Both actions pass the probe's ProbeData as the "probeData" extra; only the target screen's
     * result is used. Both return through onActivityResult, which resumes probe button handling.
     */
    private MeasurementsAdapter.OnCardClickedListener cardListener = new MeasurementsAdapter.OnCardClickedListener() {
        @Override
        public void onSettingsClicked(ProbeData probe) {
            Intent settingsIntent = new Intent(DataLoggingActivity.this, ProbeSettingsActivity.class);
            settingsIntent.putExtra("probeData", probe);
            startActivityForResult(settingsIntent, REQUEST_PROBE_SETTINGS);
            isInLoggingScreen = false;
        }

        @Override
        public void onTargetClicked(ProbeData probe) {
            Intent intent = new Intent(DataLoggingActivity.this, TargetValueActivity.class);
            intent.putExtra("probeData", probe);
            startActivityForResult(intent, REQUEST_TARGET_VALUE);
            isInLoggingScreen = false;
        }
    };

    private ProbeController.ProbeUpdateListener probeUpdateListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeConnected(final ProbeData probe) {
            if (adapter != null) {
                List<ProbeData> disconnectedProbes = adapter.getDisconnectedProbes();

                // Loops over a copy returned by the adapter; the swap itself is posted to the UI
                // thread because the adapter drives views.
                for (final ProbeData disconnectedProbe : disconnectedProbes) {
                    if (disconnectedProbe.getSerialNumber().equals(probe.getSerialNumber())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int deletedPosition = adapter.removeProbe(disconnectedProbe);
                                adapter.addProbe(probe, deletedPosition);
                            }
                        });
                    }
                }

                // Measurement lists exist only once a test has been loaded; the list is cleared in
                // place so any collector already holding it sees the rebuilt contents.
                if (currentMeasurements != null) {
                    //Clear measurements if it contain any.
                    if (currentMeasurements.containsKey(probe.getSerialNumber())) {
                        currentMeasurements.get(probe.getSerialNumber()).clear();
                    }

                    //Populate measurements
                    for (Probe currentProbe : currentProbes.values()) {
                        if (currentProbe.getProbeSerial().equals(probe.getSerialNumber())) {
                            Log.d(TAG, "onProbeConnected - Populate measurements of "
                                    + currentProbe.getAlias() + "-" + currentProbe.getProbeSerial());
                            populateProbeMeasurements(currentProbe);
                        }
                    }
                }
            }
        }

        @Override
        public void onProbeFailed(final ProbeData probe) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.removeProbeWithReplacement(probe);
                    timeStampSynchronizer.removeTimeStamp(probe);

                    if (!isRecordingToSd) {
                        //Reconnect
                        if (connectionHelper != null) {
                            connectionHelper.autoConnect();
                        }
                        Log.d(TAG, "onProbeFail - probes size: "
                                + ProbeHolder.getProbes().size() + "; isRecordingToApp = " + isRecordingToApp);
                        // Losing the last probe during app recording discards the running sample
                        // and tells the user which probes were lost.
                        if (ProbeHolder.getProbes().isEmpty() && isRecordingToApp) {
                            //If all the probes got disconnected, cancel logging
                            cancelSaveLoggingAsync();

                            showAllProbesDisconnectedWarningDialog(adapter.getDisconnectedProbes(), false);
                        }
                    }
                }
            });
        }

        @Override
        public void onDataChanged(ProbeData probe) {

        }

        @Override
        public void onMeasurementsChanged(final ProbeData probe) {
            /**Runs on background thread*/

            //Get the timestamps of current probe
            final long timestampMillisForProbe = timeStampSynchronizer.getTimeStampMillisByProbe(probe);

            if (!isInReportMode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateProbe(probe);
                    }
                });
                // A probe missing from currentMeasurements is not part of the current test and is
                // only shown, never recorded.
                boolean hasCurrentMeasurements = currentMeasurements != null && currentMeasurements.containsKey(probe.getSerialNumber());

                //Validate if it is recording to App and probe has measuremets.
                //A probe without measurements is ignored.
                if (isRecordingToApp && hasCurrentMeasurements) {
                    //Take first timestamp for synchronization purposes
                    if (startLoggingTimestampMillis == 0) {
                        // The first reading after a reset fixes the common start time; later
                        // readings from any probe keep it.
                        startLoggingTimestampMillis = timestampMillisForProbe;
                    }
                    // The notification is refreshed only after the first countdown tick; for
                    // example with 60 seconds and 59 left it updates, with 60 left it does not.
                    if (getLoggingDurationSeconds() > currentCountDownTimer.getSecondsUntilFinish()) {
                        //Update the notification
                        NotificationUpdater.getInstance()
                                .updateNotification(buildNotificationMessage(false));
                    }


                    collectMeasurements(probe, timestampMillisForProbe);
                }
            }
        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {

        }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {
            if (isInLoggingScreen) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // During app recording without report mode the press does nothing.
                        if (loggingSetting.isManualMode() && isInReportMode) {
                            //Save on App
                            onStoreClicked();

                            showSavedOnProbe();
                        } else if (!isRecordingToApp) {
                            //Start logging
                            initiateLogging(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {
            if (isInLoggingScreen) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loggingSetting.isManualMode() && isInReportMode) {
                            //Done with the View Before Save. Back to normal Manual mode
                            setupSavingIntervalAndCounterVisibility();
                            cancelSaveLoggingAsync();
                            setReportModeEnabled(false);
                            //Show discarded on the device
                            showDiscardedOnProbe();
                        } else if (!isRecordingToApp) {
                            //Start logging
                            initiateLogging(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onLogsAvailable(ProbeData probe, List<String> logs) {

        }
    };

    /**
     * Creates the probe's collector lazily with the current writer, setting and that probe's
     * measurement list, then hands the reading over with the shared start time. Readings from a
     * serial without a measurement list are filtered out by the caller.
     */
    private void collectMeasurements(ProbeData probe, long receivedTimestampMillis) {
        if (!collectors.containsKey(probe.getSerialNumber())) {
            collectors.put(probe.getSerialNumber(), new MeasurementsCollector(this, sampleWriter, loggingSetting, currentMeasurements.get(probe.getSerialNumber())));
        }

        collectors.get(probe.getSerialNumber()).collectMeasurements(probe, startLoggingTimestampMillis, receivedTimestampMillis);
        Log.d(TAG, "Available memory = " + StorageUtils.getAvailableMemoryMB(this) + "MB");
    }

    /**
     * In manual mode sends the display value -2 to every probe after a sample is kept.
     */
    private void showSavedOnProbe() {
        if (loggingSetting.isManualMode()) {
            sendDoDisplayCountdownCommand(-2);
        }
    }

    /**
     * In manual mode sends the display value -3 to every probe after a sample is dropped.
     */
    private void showDiscardedOnProbe() {
        if (loggingSetting.isManualMode()) {
            sendDoDisplayCountdownCommand(-3);
        }
    }

    /**
     * Runs the display command on every probe in ProbeHolder from a background task, so the UI
     * thread never waits on the probe queue. In manual mode it is sent on every countdown tick.
     */
    private void sendDoDisplayCountdownCommand(final int displayCountdownCommand) {
        new AutoAsyncTask(false) {
            @Override
            protected Void doInBackground(Void... params) {
                new QueueExecutor(ProbeHolder.getProbes())
                        .add(new DoDisplayCountDownCommand(displayCountdownCommand))
                        .runCommands(DataLoggingActivity.this);
                return null;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(R.layout.activity_data_logging);
    }

    @Override
    protected void initFields() {
        super.initFields();
        isInLoggingScreen = true;
        timeStampSynchronizer = TimeStampSynchronizer.getInstance();
        cameraManager = new CameraManager(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupToolbar();
        setupStatusBar();
        setupAirDensity();
        setupProbesRecyclerViewAsync();
    }

    /**
     * Uses a white-tinted back arrow on the logging background colour.
     */
    private void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ColorDrawable backgroundDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.data_logging_background));
        getSupportActionBar().setBackgroundDrawable(backgroundDrawable);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    /**
     * Status bar colouring needs API 21; older versions keep the theme's bar.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * Reads the user's standard/actual air density choice in the background, storing a default
     * first if the user has none, then shows the matching label.
     */
    private void setupAirDensity() {
        new AutoAsyncTask(true) {

            private boolean isActual;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                int userId = UserPrefs.getLoggedInUser(DataLoggingActivity.this).getId();
                StandardActualDatabaseAdapter standardActualDatabaseAdapter = new StandardActualDatabaseAdapter(DataLoggingActivity.this);
                StandardActualSetting standardActualSetting = standardActualDatabaseAdapter.findByUserId(userId);

                if (standardActualSetting == null) {
                    standardActualSetting = StandardActualUtils.buildDefaultStandardActualSetting(userId);
                    standardActualDatabaseAdapter.insert(standardActualSetting);
                }

                isActual = standardActualSetting.isActual();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (isActual) {
                    txtAirDensity.setText(R.string.actual_air_density);
                } else {
                    txtAirDensity.setText(R.string.standard_air_density);
                }
            }
        };
    }

    /**
     * First step of the startup chain. The adapter is created and attached before the background
     * step so cards can be drawn at once; display settings are then loaded per connected probe
     * serial, and on completion populateUIDataAsync continues the chain.
     */
    private void setupProbesRecyclerViewAsync() {
        new AutoAsyncTask(true) {
            private Map<String, List<DisplayAndLogSetting>> displaySettings;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Disabling the container also shows the toolbar progress item until onPostExecute
                // re-enables it.
                loggingContainerEnabled(false);
                displaySettings = new HashMap<>();

                adapter = new MeasurementsAdapter(DataLoggingActivity.this, cardListener, true);
                layoutManager = new LinearLayoutManager(DataLoggingActivity.this);

                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
            }

            @Override
            protected Void doInBackground(Void... params) {
                DisplayAndLogSettingDatabaseAdapter settingAdapter = new DisplayAndLogSettingDatabaseAdapter(DataLoggingActivity.this);
                for (ProbeData probe : ProbeHolder.getProbes()) {
                    displaySettings.put(probe.getSerialNumber(), settingAdapter.findSettingsBySerial(probe.getSerialNumber()));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loggingContainerEnabled(true);

                adapter.setDisplaySettings(displaySettings);
                populateUIDataAsync();
            }
        };

    }

    /**
     * Second step of startup: loads user, logging setting, latest test and its sample count in the
     * background, then fills the screen, builds the countdown timer from the loaded setting and
     * finally registers for probe updates. Registration comes last because the listener reads
     * loggingSetting and currentCountDownTimer.
     */
    private void populateUIDataAsync() {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                grpLoggingContainer.setEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                currentUserId = UserPrefs.getLoggedInUser(DataLoggingActivity.this).getId();
                populateCurrentLoggingSettings();
                populateCurrentTestAndSampleNumber();

                // Probes, settings, measurements and the writer are only built when the user
                // already has a test.
                if (currentTest != null) {
                    populateDataForCurrentTest();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                setActionbarTitle();
                updateUI();

                if (currentTest == null) {
                    setTestRelatedElementsEnabled(false);
                }

                //Init the countdowntimer
                currentCountDownTimer = getCountDownTimer();
                grpLoggingContainer.setEnabled(true);
                setupBleRelatedData();
            }
        };
    }

    /**
     * Dims to half opacity and disables the comment and photo buttons; the names are only dimmed.
     */
    private void setTestRelatedElementsEnabled(boolean enabled) {
        if (enabled) {
            txtSampleName.setAlpha(1f);
            txtTestIdName.setAlpha(1f);
            btnAddComment.setAlpha(1f);
            btnAddPhoto.setAlpha(1f);
        } else {
            txtSampleName.setAlpha(0.5f);
            txtTestIdName.setAlpha(0.5f);
            btnAddComment.setAlpha(0.5f);
            btnAddPhoto.setAlpha(0.5f);
        }
        btnAddComment.setEnabled(enabled);
        btnAddPhoto.setEnabled(enabled);
    }

    /**
     * Registers this screen for probe updates and gives ConnectionHelper the serials connected
     * right now, which it uses when autoConnect is called after a probe fails.
     */
    private void setupBleRelatedData() {
        ProbeController controller = ProbeController.getInstance(this);
        controller.addLoggingListener(probeUpdateListener);
        List<String> connectedProbesSerials = new ArrayList<>();
        for (ProbeData probe : ProbeHolder.getProbes()) {
            connectedProbesSerials.add(probe.getSerialNumber());
        }

        connectionHelper = new ConnectionHelper(this, controller, connectedProbesSerials);
    }

    /**
     * Logging mode 1 is titled manual; any other value is shown as continuous.
     */
    private void setActionbarTitle() {
        if (loggingSetting.getLoggingMode() == 1) {
            setTitle(getString(R.string.manual_logging));
        } else {
            setTitle(getString(R.string.continuous_logging));
        }
    }

    /**
     * Runs on a background thread. Loads the user's logging setting, storing a default when none
     * exists, and without a licence allowing SD tests, a saved target of 2 (the SD path in
     * initiateLogging) is changed to 1 and written back.
     */
    private void populateCurrentLoggingSettings() {
        LoggingSettingDatabaseAdapter loggingSettingAdapter = new LoggingSettingDatabaseAdapter(this);
        loggingSetting = loggingSettingAdapter.findByUserId(currentUserId);

        if (loggingSetting == null) {
            loggingSetting = DefaultValueUtils.buildDefaultSetting(currentUserId);
            loggingSettingAdapter.insert(loggingSetting);
        }

        if (!UserPrefs.getActiveLicense(this).getCanSaveTestOnSdCard() && loggingSetting.getSaveDataTo() == 2) {
            loggingSetting.setSaveDataTo(1);
            loggingSettingAdapter.update(loggingSetting);
        }

        // Safe to call from this background thread because the view change is posted to the UI
        // thread.
        setupSavingIntervalAndCounterVisibility();
    }

    /**
     * Posts to the UI thread so background callers can use it. The counter is hidden only when the
     * duration from getLoggingDurationSeconds is at or below MINIMUM_SAMPLE_DURATION_SECS.
     */
    private void setupSavingIntervalAndCounterVisibility() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (getLoggingDurationSeconds() <= MINIMUM_SAMPLE_DURATION_SECS) {
                    txtDuration.setVisibility(View.GONE);
                } else {
                    txtDuration.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Takes the user's most recent test; the sample number becomes its stored sample count, for
     * example 3 stored samples give 3, and 0 when there is no test.
     */
    private void populateCurrentTestAndSampleNumber() {
        //Get the current test
        TestDatabaseAdapter testAdapter = new TestDatabaseAdapter(this);
        currentTest = testAdapter.findLastTestByUserId(currentUserId);

        currentSampleNumber = 0;
        if (currentTest != null) {
            SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(this);
            currentSampleNumber = sampleDatabaseAdapter.findSampleCountByTestId(currentTest.getId());
        }
    }

    /**
     * The order matters: settings need the probe map, measurements need the settings, the writer
     * needs the total measurement count, and collectors are reset last so none keeps lists from an
     * earlier test.
     */
    private void populateDataForCurrentTest() {
        if (currentTest != null) {

            populateCurrentProbes();
            populateDisplayAndLoggingSettings();
            populateSelectedMeasurements();
            initSampleWriter();
            resetCollectors();
        }
    }

    /**
     * Loads the test's stored probe rows, or, when there are none, creates them from the probes on
     * screen and stores them.
     */
    private void populateCurrentProbes() {
        SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(this);
        int sampleCount = sampleDatabaseAdapter.findSampleCountByTestId(currentTest.getId());

        ProbeDatabaseAdapter probeAdapter = new ProbeDatabaseAdapter(this);
        List<Probe> probeList = probeAdapter.findByTestId(currentTest.getId());

        currentProbes = new HashMap<>();

        // For example a test with 2 stored probes but 0 samples drops both rows and rebuilds them
        // from the probes shown now, so a test not yet logged follows the current probe set.
        if (!probeList.isEmpty() && sampleCount == 0) {
            //A test without samples drops its stored probes so they are populated again below.
            probeAdapter.deleteByTestId(currentTest.getId());
            probeList.clear();
        }


        if (probeList.isEmpty()) {
            // Prefers the probes on the cards and falls back to ProbeHolder.
            List<ProbeData> probes = getCurrentTestProbes();

            for (ProbeData probeData : probes) {

                Log.d(TAG, "Populating probe " + probeData.getDeviceAlias());

                Probe probe = new Probe();
                probe.setTestId(currentTest.getId());
                probe.setSerial(probeData.getSerialNumber());
                probe.setModel(probeData.getModel());
                probe.setHandleModel(probeData.getHandleModelNumber());
                probe.setHandleSerial(probeData.getHandleSerialNumber());
                probe.setAlias(probeData.getDeviceAlias());
                probe.setTimeConstantSeconds(probeData.getTimeConst());
                probe.setAirDensityType(probeData.getAirDensityType());
                probe.setActualTemperatureFahrenheit(probeData.getUserTemperature());
                probe.setPitotVelocityCorrection(probeData.getCorrection((byte) 10));
                probe.setFlowCorrection(probeData.getCorrection((byte) 8));
                probe.setPitotFlowCorrection(probeData.getCorrection((byte) 9));
                probe.setTemperatureOffsetFahrenheit(probeData.getCorrection((byte) 2));
                probe.setRelativeHumidityOffsetPercentage(probeData.getCorrection((byte) 3));
                probe.setBarPressureOffsetInH2O(probeData.getCorrection((byte) 5));
                probe.setDuctType(probeData.getDuctShape());
                probe.setDuctRadiusInches(probeData.getDuctRadiusInches());
                probe.setDuctWidthInches(probeData.getDuctWidthInches());
                probe.setDuctHeightInches(probeData.getDuctHeightInches());
                probe.setDuctAreaSquareInches(probeData.getDuctAreaSquareInches());
                probe.setProbeTipCalibrationDateMillis(probeData.getProbeTipCalibrationDateMillis());
                probe.setProbeHandleCalibrationDateMillis(probeData.getProbeHandleCalibrationDateMillis());

                // Every field is copied from the live probe data at the moment the test's probes
                // are created, so later probe changes do not alter these rows.
                probeAdapter.insert(probe);

                currentProbes.put(probe.getProbeSerial(), probe);
            }
        } else {
            for (Probe probe : probeList) {
                // Stored rows are reused as they are, without refreshing from the live probes.
                currentProbes.put(probe.getProbeSerial(), probe);
            }
        }
    }

    /**
     * Runs in the background. Creates a fresh test for the user, copies mode, test length and
     * sampling interval from the current logging setting into it and restarts sample numbering at
     * 0.
     */
    private void createNewTestId() {
        TestDatabaseAdapter adapter = new TestDatabaseAdapter(this);
        currentTest = adapter.createByUserId(currentUserId, false);
        currentTest.setLoggingMode(loggingSetting.getLoggingMode());
        currentTest.setTestLengthSeconds(loggingSetting.getTestLengthSeconds());
        currentTest.setSampleIntervalSeconds(loggingSetting.getSamplingIntervalSeconds());
        adapter.update(currentTest);
        currentSampleNumber = 0;
    }

    /**
     * The adapter's list is used only when it exists and is non-empty; otherwise the connected
     * probes in ProbeHolder are used.
     */
    private List<ProbeData> getCurrentTestProbes() {
        List<ProbeData> currentTestProbes;

        if (adapter != null && adapter.getProbes() != null && !adapter.getProbes().isEmpty()) {
            currentTestProbes = adapter.getProbes();
        } else {
            currentTestProbes = ProbeHolder.getProbes();
        }

        return currentTestProbes;
    }

    /**
     * Rebuilds the map from the database for every probe of the current test.
     */
    private void populateDisplayAndLoggingSettings() {
        currentDisplayAndLogSettings = new HashMap<>();
        DisplayAndLogSettingDatabaseAdapter settingAdapter = new DisplayAndLogSettingDatabaseAdapter(this);
        for (Probe probe : currentProbes.values()) {
            List<DisplayAndLogSetting> settings = settingAdapter
                    .findSettingsBySerial(probe.getProbeSerial());
            currentDisplayAndLogSettings.put(probe.getProbeSerial(), settings);
        }
    }

    /**
     * Builds a new map with an empty list per probe and fills each from that probe's settings.
     * Existing collectors keep their old lists, so callers reset collectors afterwards.
     */
    private void populateSelectedMeasurements() {
        currentMeasurements = new HashMap<>();

        for (Probe probe : currentProbes.values()) {
            currentMeasurements.put(probe.getProbeSerial(), new ArrayList<Measurement>());
            populateProbeMeasurements(probe);

            Log.d(TAG, probe.getAlias() + " measurements count = " + currentMeasurements.get(probe.getProbeSerial()).size());
        }
    }

    /**
     * Skips probes not in the current test. Settings with display-logging value 1 or 3 are left
     * out; every other value becomes a measurement to record.
     */
    private void populateProbeMeasurements(Probe probe) {
        if (currentProbes.containsKey(probe.getProbeSerial())) {
            List<DisplayAndLogSetting> displayAndLogSettings = currentDisplayAndLogSettings.get(probe.getProbeSerial());

            for (DisplayAndLogSetting displayAndLogSetting : displayAndLogSettings) {
                if (displayAndLogSetting.getDisplayLogging() != 1
                        && displayAndLogSetting.getDisplayLogging() != 3) {
                    populateProbeMeasurement(probe, displayAndLogSetting);
                }
            }
        }
    }

    /**
     * The unit type is set only when the probe is currently in ProbeHolder; otherwise the
     * measurement keeps its default unit.
     */
    private void populateProbeMeasurement(Probe probe, DisplayAndLogSetting displayAndLogSetting) {
        Measurement measurement = new Measurement();
        measurement.setProbeId(probe.getId());
        measurement.setMeasurementType(displayAndLogSetting.getMeasurement());

        ProbeData probeData = ProbeHolder.getProbeDataBySerial(probe.getProbeSerial());
        if (probeData != null) {
            int measurementCode = displayAndLogSetting.getMeasurement();
            int unitCode = probeData.getUnitCodeByMeasurementCode((byte) measurementCode);
            measurement.setUnitType(unitCode);
        }
        currentMeasurements.get(probe.getProbeSerial()).add(measurement);
    }

    /**
     * The writer is told how many measurements a sample holds in total, for example 3 on one probe
     * and 2 on another give 5.
     */
    private void initSampleWriter() {

        int measurementsCount = 0;
        for (List<Measurement> measurements : currentMeasurements.values()) {
            measurementsCount += measurements.size();
        }
        sampleWriter = new SampleWriter(this, this, currentTest, loggingSetting, measurementsCount);
    }

    /**
     * Half opacity marks the button as disabled.
     */
    private void buttonSaveEnabled(boolean enabled) {
        btnSave.setEnabled(enabled);
        if (enabled) {
            btnSave.setAlpha(1f);
        } else {
            btnSave.setAlpha(0.5f);
        }
    }

    @NonNull
    private CountDownTimerWithSeconds getCountDownTimer() {
        return new CountDownTimerWithSeconds(getLoggingDurationSeconds()) {
            @Override
            public void onTick(int secondsUntilFinished) {
                //Update the UI
                String formattedDuration = LocaleFormatUtils
                        .durationTimeFormatWithSeconds(secondsUntilFinished);
                txtDuration.setText(formattedDuration);

                //Update the Probe display
                if (loggingSetting.isManualMode()) {
                    sendDoDisplayCountdownCommand(secondsUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                txtDuration.setText(LocaleFormatUtils
                        .durationTimeFormatWithSeconds(0));
                if (isRecordingToApp) {
                    //Save the sample
                    finishCountDown();
                }
            }
        };
    }

    /**
     * Clearing isRecordingToApp first stops the background listener from collecting further
     * readings; collectors and the start time are reset, and a stop-confirmation dialog still open
     * is closed before the mode-specific finish.
     */
    private void finishCountDown() {
        isRecordingToApp = false;
        resetCollectors();
        setupSavingIntervalAndCounterVisibility();
        cancelStopConfirmDialogIfIsShowing();
        //Save the data
        if (loggingSetting.isManualMode()) {
            onManualLoggingFinish();
        } else {
            onContinuousLoggingFinish();
        }
    }

    /**
     * The flag is added while recording and cleared when recording ends or the screen is paused.
     */
    private void setKeepScreenAlive(boolean keepScreenAlive) {
        if (keepScreenAlive) {
            //Keep screen alive
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            //Allow screen to sleep
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Manual finish. With view-before-save, probes show 0, the Store and Discard buttons replace
     * the normal ones and the sample waits for a decision; otherwise it counts as saved at once
     * with a sound and vibration.
     */
    private void onManualLoggingFinish() {
        setRecordingEnabled(false);
        currentCountDownTimer.cancel();

        if (loggingSetting.isViewBeforeSave()) {
            sendDoDisplayCountdownCommand(0);
            setReportModeEnabled(true);
            //Update Notification
            NotificationUpdater.getInstance().updateNotification(
                    buildNotificationMessage(true));

        } else {
            showSuccess(getString(R.string.sample_saved));
            AlertUtils.vibrateAndSoundAlert(this);
            resetUIStates();
            showSavedOnProbe();
        }

        //Allow screen to sleep
        setKeepScreenAlive(false);
    }

    /**
     * Continuous finish: the screen returns to idle and the notification shows the sample count.
     */
    private void onContinuousLoggingFinish() {
        btnSave.setImageResource(R.drawable.datalogging_save);
        btnSave.setImageAlpha(133);
        resetUIStates();
        //Allow screen to sleep
        setKeepScreenAlive(false);
        //Update Notification
        NotificationUpdater.getInstance().updateNotification(
                buildNotificationMessage(true));

        //Case when logging is finished and data should be saved on App.
        showSuccess(getString(R.string.logging_completed));
    }

    /**
     * Called when the countdown ends so a confirmation for a run that has already finished cannot
     * be answered.
     */
    private void cancelStopConfirmDialogIfIsShowing() {
        if (stopSampleConfirmDialog != null && stopSampleConfirmDialog.isShowing()) {
            stopSampleConfirmDialog.cancel();
        }
    }

    /**
     * Also toggles the comment and photo buttons and the toolbar progress item, which is shown
     * while the container is disabled.
     */
    private void loggingContainerEnabled(boolean enabled) {
        grpLoggingContainer.setEnabled(enabled);
        btnAddComment.setEnabled(enabled);
        btnAddPhoto.setEnabled(enabled);
        isActionProgressEnabled = !enabled;
        invalidateOptionsMenu();
    }

    @OnClick(R.id.btn_new_test_id)
    void onNewTestClicked() {
        Intent createNewTest = new Intent(this, ChooseAvailableTestActivity.class);
        if (currentTest != null) {
            createNewTest.putExtra("CurrentTestId", currentTest.getId());
        }
        createNewTest.putExtra("CurrentUserId", currentUserId);
        startActivityForResult(createNewTest, REQUEST_CHOOSE_TEST_ID);
        isInLoggingScreen = false;
    }

    /**
     * Shows the test and sample names only with a test; the counter is reset to the full duration
     * either way.
     */
    private void updateUI() {
        if (currentTest != null) {
            txtTestIdName.setText(currentTest.getName());
            txtSampleName.setText(String.format(getString(R.string.sample_name), currentSampleNumber));
        }
        txtDuration.setText(LocaleFormatUtils.durationTimeFormatWithSeconds(getLoggingDurationSeconds()));
    }

    /**
     * Picks the notification text. While logging it shows the seconds left and sample count. After
     * logging, mode 2 and manual outside report mode use the plain completion text, and manual in
     * report mode uses the view-before-save text.
     */
    private String buildNotificationMessage(boolean loggingCompleted) {
        return loggingCompleted ?
                (loggingSetting.getLoggingMode() == 2 ?
                        loggingCompleteNotification(currentSampleNumber) :
                        (isInReportMode ?
                                loggingCompleteInViewBeforeSaveNotification(currentSampleNumber) :
                                loggingCompleteNotification(currentSampleNumber))) :
                remainingTimeAndCollectedSamplesNotification(currentCountDownTimer
                        .getSecondsUntilFinish(), currentSampleNumber);
    }

    private String loggingCompleteNotification(int collectedSamplesCount) {
        return String.format(getString(R.string.logging_complete_notification),
                collectedSamplesCount);
    }

    private String loggingCompleteInViewBeforeSaveNotification(int currentSampleNumber) {
        return String.format(getString(R.string.complete_in_view_before_save_notification),
                currentSampleNumber);
    }

    /**
     * The first argument is given the seconds left on the countdown.
     */
    private String remainingTimeAndCollectedSamplesNotification(int savingInterval, int collectedSamplesCount) {
        return String.format(getString(R.string.logging_notification),
                LocaleFormatUtils.durationTimeFormatWithSeconds(savingInterval),
                collectedSamplesCount);
    }

    @OnClick(R.id.btn_add_comment)
    void onAddCommentClicked() {
        dismissAlert();
        LoggingUtils.showAddCommentDialog(this, currentTest.getComment(), getOnLimitedDialogListener());
    }

    @NonNull
    private LimitedWordEntryDialog.OnLimitedDialogListener getOnLimitedDialogListener() {
        return new LimitedWordEntryDialog.OnLimitedDialogListener() {
            @Override
            public void onSave(final String input) {
                new AutoAsyncTask(true) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        TestDatabaseAdapter adapter = new TestDatabaseAdapter(DataLoggingActivity.this);
                        currentTest.setComment(input);
                        adapter.update(currentTest);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        showSuccess(getString(R.string.success_update));
                    }
                };
            }

            @Override
            public void onCancel() {
            }

            @Override
            public LimitedWordDialogError checkForError(String input) {
                return null;
            }
        };
    }

    @OnClick(R.id.btn_add_photo)
    void onAddPhotoClicked() {
        dismissAlert();
        cameraManager.onAddPhotoClicked();
    }

    @Override
    public int getPhotosCount() {
        return LoggingUtils.getPhotosCountFromDb(this, currentTest);
    }

    @Override
    public boolean isEnoughStorage() {
        return StorageUtils.isEnoughStorage(this);
    }

    @Override
    public void showChooseCameraOptionsDialog() {
        CharSequence[] names = new CharSequence[2];
        names[0] = getString(R.string.from_galerry);
        names[1] = getString(R.string.from_camera);

        new CustomDialogBuilder(this)
                .setTitle(getString(R.string.select_option))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if (pos == 0) {
                            LoggingUtils.openGalleryActivity(DataLoggingActivity.this);
                        } else {
                            File file = LoggingUtils.openCameraActivityAndReturnPhotoFile(DataLoggingActivity.this);
                            cameraManager.setCapturedPhotoFile(file);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TARGET_VALUE) {
                handleNewTargetValue(data);
            } else if (requestCode == 2) {
                cameraManager.saveCapturedPhoto();
            } else if (requestCode == 1) {
                getPhotoFromIntentAndSave(data);
            } else if (requestCode == REQUEST_LOGGING_SETTINGS) {
                handleNewLoggingSettings(data);
            } else if (requestCode == REQUEST_CHOOSE_TEST_ID) {
                useTestIdFrom(data);
            }
        }
        isInLoggingScreen = true;
    }

    /**
     * The new target is stored on the live probe found by address; the adapter is refreshed even
     * if the probe is gone.
     */
    protected void handleNewTargetValue(Intent data) {
        String probeAddress = data.getStringExtra("probe_address");
        ProbeData probe = ProbeHolder.getProbe(probeAddress);
        TargetConfiguration targetConfiguration = data.getParcelableExtra("target_configuration");
        if (probe != null) {
            probe.setTargetConfiguration(targetConfiguration);
        } else {
            Log.e(TAG, String.format("Probe %s could not be found in ProbeHolder.", probeAddress));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resolves the gallery result to a file in the background, then saves it the same way as a
     * camera photo.
     */
    private void getPhotoFromIntentAndSave(final Intent data) {
        new AutoAsyncTask(false) {
            @Override
            protected Void doInBackground(Void... params) {
                File file = LoggingUtils.getFileFromGallery(DataLoggingActivity.this, data);
                cameraManager.setCapturedPhotoFile(file);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                cameraManager.saveCapturedPhoto();
            }
        };
    }

    @Override
    public void savePhoto(File capturedPhotoFile) {
        LoggingUtils.savePhotoToDisk(this, capturedPhotoFile);
        LoggingUtils.savePhotoPathToDb(this, currentTest, capturedPhotoFile.getAbsolutePath());
    }

    @Override
    public void screenEnabled(boolean enabled) {
        loggingContainerEnabled(enabled);
    }

    @Override
    public void showSuccess(@StringRes int resource) {
        showSuccess(getString(resource));
    }

    @Override
    public void showError(@StringRes int resource) {
        showError(getString(resource));
    }

    /**
     * The new test name from the settings screen is shown only when a test exists; the returned
     * setting, if any, replaces the current one.
     */
    private void handleNewLoggingSettings(Intent data) {
        String newName = data.getStringExtra("newTestName");
        if (currentTest != null) {
            currentTest.setName(newName);
            txtTestIdName.setText(newName);
        }

        LoggingSetting setting = (LoggingSetting) data.getSerializableExtra("loggingSettings");
        if (setting != null) {
            updateWithNewLoggingSettings(setting);
        }
    }

    /**
     * Ids of 0 or less, including a missing extra, are ignored. A found test takes the current
     * mode, interval and length, restarts numbering at 0 and has its probes, settings and
     * measurements rebuilt; an unknown id leaves the old test but still resets the screen.
     */
    private void useTestIdFrom(Intent data) {
        final int chosenTestId = data.getIntExtra("NewTestId", 0);
        if (chosenTestId > 0) {
            Log.d(TAG, "chosenTestId = " + chosenTestId);
            new AutoAsyncTask(true) {

                private Context context;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    context = DataLoggingActivity.this;
                    loggingContainerEnabled(false);
                    // Re-enabled before the test loads because a chosen id is about to give the
                    // screen a test.
                    if (currentTest == null) {
                        setTestRelatedElementsEnabled(true);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(context);
                    Test testById = testDatabaseAdapter.findById(chosenTestId);
                    if (testById != null) {
                        currentTest = testById;

                        currentTest.setLoggingMode(loggingSetting.getLoggingMode());
                        currentTest.setSampleIntervalSeconds(loggingSetting.getSamplingIntervalSeconds());
                        currentTest.setTestLengthSeconds(loggingSetting.getTestLengthSeconds());

                        testDatabaseAdapter.update(currentTest);

                        currentSampleNumber = 0;
                        resetCollectors();

                        populateDataForCurrentTest();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    loggingContainerEnabled(true);
                    resetUIStates();
                    context = null;
                }
            };
        }
    }

    /**
     * Swaps the save button between the save and stop images to match the recording flag.
     */
    private void setRecordingEnabled(boolean enabled) {
        isRecordingToApp = enabled;

        if (enabled) {
            btnSave.setImageResource(R.drawable.datalogging_stop);
        } else {
            btnSave.setImageResource(R.drawable.datalogging_save);
        }

    }

    /**
     * The countdown is recreated because a timer keeps the duration it was built with. Collectors
     * are reset so they are rebuilt with the new setting, which the writer is also given.
     */
    private void updateWithNewLoggingSettings(LoggingSetting setting) {
        loggingSetting = setting;
        //Update Duration
        String formattedDuration = LocaleFormatUtils
                .durationTimeFormatWithSeconds(getLoggingDurationSeconds());
        txtDuration.setText(formattedDuration);

        setupSavingIntervalAndCounterVisibility();

        currentCountDownTimer = getCountDownTimer();

        setActionbarTitle();

        resetCollectors();
        if (sampleWriter != null) {
            sampleWriter.setLoggingSetting(loggingSetting);
        }
    }

    @OnClick(R.id.btn_save)
    void onSaveClicked() {
        dismissAlert();
        if (isRecordingToApp) {
            if (currentCountDownTimer.getSecondsUntilFinish() <= getLoggingDurationSeconds() + MINIMUM_SAMPLE_DURATION_SECS) {
                //We are mid logging
                //Stop the measuring
                showConfirmForStoppingMeasuring(false);
            }
        } else {
            //We are neither mid nor in end of the logging
            //Start logging
            initiateLogging(false);
        }
    }

    /**
     * The SD path is taken only when the save target is 2 and the logging mode is 2, and then only
     * if every probe has a card and none is corrupted. logByProbe is true for probe button
     * presses, which start recording without the long-duration check.
     */
    private void initiateLogging(boolean logByProbe) {
        //First check if user chosen to log to sd cards
        if (loggingSetting.getSaveDataTo() == 2
                && (loggingSetting.getLoggingMode() == 2)) {
            //Check if all probes have sd card
            //Check if cards are corrupted
            if (allProbesHaveSdCard() && !areCardsCorrupted()) {
                //User chosen to save data to the SD Cards
                //Then we are checking if every probe has data logged to it's SD Card
                //If yes, the user is asked to delete the data
                checkLoggingAvailabilityAsync();
            } else {
                //Sd cards are corrupted or some of cards are missing
                showMissingAndCorruptedCardsDialog();
            }
        } else {
            //User chosen to save data to the app
            onLoggingToAppAsync(logByProbe);
        }
    }

    /**
     * Find if any of the cards are corrupted
     *
     * @return {@code true} if any of the probes SD Cards are corrupted, otherwise, {@code false}
     */
    private boolean areCardsCorrupted() {
        boolean areCardsCorrupted = false;

        for (ProbeData probeData : ProbeHolder.getProbes()) {
            if (probeData.getSdCardCorrupted()) {
                areCardsCorrupted = true;
                break;
            }
        }

        return areCardsCorrupted;
    }

    /**
     * The title is a custom bold view built by getCustomTitleTextView.
     */
    private void showMissingAndCorruptedCardsDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);

        TextView textView = getCustomTitleTextView();

        builder.setPositiveButton(R.string.ok, null)
                .setCustomTitle(textView)
                .setMessage(getString(R.string.corrupted_cards_description))
                .show();
    }

    @NonNull
    private TextView getCustomTitleTextView() {
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.corrupted_cards_title));
        textView.setTextColor(getResources().getColor(R.color.black));

        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_title_padding);
        textView.setPadding(padding, padding, padding, 0);
        textView.setTextSize(18);
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    /**
     * Without an adapter logging may start. Disconnected probes are checked before probes with
     * nothing to log, and either case shows a dialog and returns false; the dialog can then start
     * logging itself.
     */
    private boolean canStartLogging() {
        boolean canStart = false;

        if (adapter != null) {
            List<Probe> probesWithNoLogging = getConnectedProbesWithNoLogging();

            if (hasDisconnectedProbes()) {
                //Probably some of the probes got disconnected.
                handleDisconnectedProbes();
                return canStart;
            } else if (probesWithNoLogging.size() > 0) {
                //Some of the probes got all of their measurements un-selected
                handleConnectedProbesWithNoLogging(probesWithNoLogging);
                return canStart;
            }
        }

        return true;
    }

    /**
     * Asks TestComparator in the background whether the probes or their measurements differ from
     * the current test. If not, and the test has no samples, it is updated to the current mode,
     * interval and length before logging starts on it.
     */
    private void onLoggingToAppAsync(final boolean logByProbe) {
        new AutoAsyncTask(true) {
            private boolean mustCreateNewTestId;

            @Override
            protected Void doInBackground(Void... params) {
                mustCreateNewTestId = TestComparator.mustCreateNewTestId(
                        DataLoggingActivity.this, currentUserId, currentTest, getCurrentTestProbes(), currentProbes, currentMeasurements);
                // A reused blank test takes on the current mode, interval and length, as a new one
                // does.
                if (!mustCreateNewTestId && new SampleDatabaseAdapter(DataLoggingActivity.this)
                        .findSampleCountByTestId(currentTest.getId()) == 0) {
                    currentTest.setLoggingMode(loggingSetting.getLoggingMode());
                    currentTest.setSampleIntervalSeconds(loggingSetting.getSamplingIntervalSeconds());
                    currentTest.setTestLengthSeconds(loggingSetting.getTestLengthSeconds());
                    new TestDatabaseAdapter(DataLoggingActivity.this).update(currentTest);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // A changed setup always starts a new test, with a warning, before logging.
                if (mustCreateNewTestId) {
                    //changes regarding probes or regarding probes measurements
                    if (currentTest == null) {
                        setTestRelatedElementsEnabled(true);
                    }

                    //create warning dialog
                    showWarning(getString(R.string.warning_new_test_id_created));
                    //create a new TestId
                    createNewTestIdAndStartLoggingAsync(logByProbe);
                } else {
                    //everything is OK
                    if (canStartLogging()) {
                        if (logByProbe) {
                            startRecordingToApp();
                        } else {
                            longDurationCheckAndStartLoggingToApp();
                        }
                    }
                }
            }
        };
    }

    /**
     * Reloads the logging setting first because createNewTestId copies its values, then builds the
     * new test's probes, settings, measurements and writer before the usual start checks.
     */
    private void createNewTestIdAndStartLoggingAsync(final boolean logByProbe) {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loggingContainerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Create a new test Id
                populateCurrentLoggingSettings();
                createNewTestId();

                //Insert all required stuff (i.e. probes, display settings and measurements)
                populateDataForCurrentTest();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loggingContainerEnabled(true);
                resetUIStates();
                //Proceed with regular logging
                if (canStartLogging()) {
                    if (logByProbe) {
                        startRecordingToApp();
                    } else {
                        longDurationCheckAndStartLoggingToApp();
                    }
                }
            }
        };
    }

    /**
     * For example 60 seconds starts at once; 120 seconds starts at once only if isCharging holds,
     * otherwise the warning dialog's continue button starts it.
     */
    private void longDurationCheckAndStartLoggingToApp() {
        //let's start logging
        if (getLoggingDurationSeconds() <= LONG_LOG_DURATION_WARNING_SECS) {
            startRecordingToApp();
        } else {
            //Warn user that phone may die sooner than required
            boolean areProbesCharging = isCharging();
            if (areProbesCharging) {
                startRecordingToApp();
            } else {
                showLongDurationWarningDialog();
            }
        }
    }

    /**
     * True only when the phone is charging and every probe in ProbeHolder reports charging; with
     * no probes only the phone's state counts.
     */
    private boolean isCharging() {
        boolean areProbesCharging = true;
        for (ProbeData probe : ProbeHolder.getProbes()) {
            areProbesCharging = probe.isCharging();
            if (!areProbesCharging) {
                break;
            }
        }

        return isPhoneCharging & areProbesCharging;
    }

    /**
     * Returns the current test's stored probes whose serial is not among the adapter's
     * disconnected cards.
     */
    private List<Probe> getConnectedProbes() {
        List<Probe> connectedProbes = new ArrayList<>();
        List<ProbeData> disconnectedProbes = adapter.getDisconnectedProbes();

        for (Probe probe : currentProbes.values()) {
            boolean isDisconnected = false;
            for (ProbeData probeData : disconnectedProbes) {
                if (probeData.getSerialNumber().equals(probe.getProbeSerial())) {
                    isDisconnected = true;
                    break;
                }
            }

            if (!isDisconnected) {
                connectedProbes.add(probe);
            }
        }

        return connectedProbes;
    }

    @NonNull
    private List<Probe> getConnectedProbesWithNoLogging() {
        List<Probe> probesWithNoLogging = new ArrayList<>();
        List<Probe> connectedProbes = getConnectedProbes();

        for (Probe probe : connectedProbes) {
            boolean hasLogging = false;
            for (DisplayAndLogSetting displayAndLogSetting
                    : currentDisplayAndLogSettings.get(probe.getProbeSerial())) {
                if (displayAndLogSetting.getDisplayLogging() == 4
                        || displayAndLogSetting.getDisplayLogging() == 2) {
                    hasLogging = true;
                    break;
                }
            }

            if (!hasLogging) {
                probesWithNoLogging.add(probe);
            }
        }
        return probesWithNoLogging;
    }

    /**
     * True when the adapter reports at least one disconnected card.
     */
    private boolean hasDisconnectedProbes() {
        return adapter.getDisconnectedProbes() != null && adapter.getDisconnectedProbes().size() > 0;
    }

    /**
     * When every card is disconnected the dialog only informs; when some are, it offers to start
     * anyway. For example 3 cards with 3 disconnected show the OK dialog, 3 cards with 1
     * disconnected show the Yes/No dialog.
     */
    private void handleDisconnectedProbes() {
        List<ProbeData> disconnectedProbes = adapter.getDisconnectedProbes();
        if (adapter.getItemCount() > 0 && adapter.getItemCount() == disconnectedProbes.size()) {
            //All of the probes got disconnected
            Log.d(TAG, "All of the probes got disconnected");
            showAllProbesDisconnectedWarningDialog(disconnectedProbes, false);
        }
        if (disconnectedProbes.size() > 0 && adapter.getItemCount() > disconnectedProbes.size()) {
            Log.d(TAG, "Some of the probes got disconnected");
            showAllProbesDisconnectedWarningDialog(disconnectedProbes, true);
        }
    }

    /**
     * Any earlier copy is cancelled first so only one is ever open. Answering yes still checks the
     * connected probes for missing measurements before starting, and then applies the
     * long-duration check.
     */
    private void showAllProbesDisconnectedWarningDialog(final List<ProbeData> disconnectedProbes, final boolean startLogging) {
        if (allProbesDisconnectedDialog != null && allProbesDisconnectedDialog.isShowing()) {
            allProbesDisconnectedDialog.cancel();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this);

        builder.setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(buildDisconnectedProbesWarningMessage(disconnectedProbes, startLogging))
                .setPositiveButton(startLogging ? R.string.yes : R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (startLogging) {
                            //Start logging instantly
                            List<Probe> connectedProbesWithNoLogging = getConnectedProbesWithNoLogging();
                            if (connectedProbesWithNoLogging.size() > 0) {
                                handleConnectedProbesWithNoLogging(connectedProbesWithNoLogging);
                            } else {
                                longDurationCheckAndStartLoggingToApp();
                            }
                        }
                    }
                });

        if (startLogging) {
            builder.setNegativeButton(R.string.no, null);
        }

        allProbesDisconnectedDialog = builder.show();
        CustomDialogBuilder.changeDialogStyle(allProbesDisconnectedDialog);
    }

    @NonNull
    private String buildDisconnectedProbesWarningMessage(List<ProbeData> disconnectedProbes, boolean startLogging) {
        StringBuilder stringBuilder = new StringBuilder("\n");

        for (ProbeData disconnectedProbe : disconnectedProbes) {
            stringBuilder.append(disconnectedProbe.getDeviceAlias())
                    .append(" - ")
                    .append(disconnectedProbe.getSerialNumber());

            if (disconnectedProbes.indexOf(disconnectedProbe) < disconnectedProbes.size() - 1) {
                stringBuilder.append(", ");
            } else {
                stringBuilder.append(". ");
            }

            stringBuilder.append("\n");
        }
        stringBuilder.append("\n");

        if (startLogging) {
            stringBuilder.append(getString(R.string.start_logging_anyway));
        } else {
            stringBuilder.append(getString(R.string.verify_connection));
        }

        return String.format(getString(R.string.unable_to_communicate_with), stringBuilder.toString());
    }

    /**
     * When every connected probe has nothing to log the dialog only informs; when only some do, it
     * offers to start anyway.
     */
    private void handleConnectedProbesWithNoLogging(List<Probe> connectedProbesWithNoLogging) {
        List<Probe> connectedProbes = getConnectedProbes();
        if (connectedProbesWithNoLogging.size() == connectedProbes.size()) {
            //all of the probes got all their measurements unselected
            showProbesWithNoLoggingWarningDialog(connectedProbesWithNoLogging, false);
        } else if (connectedProbesWithNoLogging.size() < connectedProbes.size()) {
            //some of the probes got all their measurements unselected
            showProbesWithNoLoggingWarningDialog(connectedProbesWithNoLogging, true);
        }
    }

    /**
     * Yes applies the long-duration check before recording; No and OK do nothing.
     */
    private void showProbesWithNoLoggingWarningDialog(final List<Probe> probesWithNoLogging, final boolean startLogging) {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(buildProbesWithNoLoggingWarningMessage(probesWithNoLogging, startLogging))
                .setPositiveButton(startLogging ? R.string.yes : R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (startLogging) {
                            //Start the logging
                            longDurationCheckAndStartLoggingToApp();
                        }
                    }
                });

        if (startLogging) {
            builder.setNegativeButton(R.string.no, null);
        }

        builder.show();
    }

    /**
     * Same layout as buildDisconnectedProbesWarningMessage, with a closing sentence asking for at
     * least one measurement when logging cannot start.
     */
    private String buildProbesWithNoLoggingWarningMessage(List<Probe> probesWithNoLogging, boolean startLogging) {
        StringBuilder stringBuilder = new StringBuilder("\n");

        for (Probe probeWithNoLogging : probesWithNoLogging) {
            stringBuilder.append(probeWithNoLogging.getAlias())
                    .append(" - ")
                    .append(probeWithNoLogging.getProbeSerial());
            if (probesWithNoLogging.indexOf(probeWithNoLogging) < probesWithNoLogging.size() - 1) {
                stringBuilder.append(", ");
            } else {
                stringBuilder.append(". ");
            }
            stringBuilder.append("\n");
        }
        stringBuilder.append("\n");

        if (startLogging) {
            stringBuilder.append(getString(R.string.start_logging_anyway));
        } else {
            stringBuilder.append(getString(R.string.select_at_least_one_measurement));
        }

        return String.format(getString(R.string.no_measurements_logging_message_in_probes), stringBuilder.toString());
    }

    /**
     * Queries every probe's card in the background with the container and save button disabled,
     * then records straight away when all cards are empty or asks to delete the existing data
     * first.
     */
    private void checkLoggingAvailabilityAsync() {
        new AutoAsyncTask(false) {

            private boolean allSdCardsAreEmpty;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loggingContainerEnabled(false);
                buttonSaveEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                allSdCardsAreEmpty = allSdCardsAreEmpty();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loggingContainerEnabled(true);
                buttonSaveEnabled(true);
                if (allSdCardsAreEmpty) {
                    startRecordingToSdAsync();
                } else {
                    //Some of the sd cards are not empty
                    showDeleteAllDataInSdCardsDialog();
                }
            }
        };
    }

    /**
     * Guarded by isRecordingToSd so repeated requests start SD logging only once.
     */
    private void startRecordingToSdAsync() {
        Log.d(TAG, "Start recording to sd card");
        if (!isRecordingToSd) {
            new AutoAsyncTask(false) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Set before the commands run so probe failures caused by the following
                    // disconnect are not treated as lost connections.
                    isRecordingToSd = true;
                    loggingContainerEnabled(false);
                    buttonSaveEnabled(false);
                    showSuccess(getString(R.string.initiating_logging));
                }

                @Override
                protected Void doInBackground(Void... params) {
                    boolean applyConfiguration = false;

                    // Probes whose log time or interval differs from the setting are updated
                    // locally, and a single config command is then queued for all probes.
                    for (ProbeData probeData : ProbeHolder.getProbes()) {
                        if (probeData.getLogTime() != loggingSetting.getTestLengthSeconds()
                                || probeData.getLogInterval() != loggingSetting.getSamplingIntervalSeconds()) {

                            Log.d(TAG, "Setting the log time and log interval to the probe");

                            //Sync log interval and log time to probe
                            probeData.setLogTime(loggingSetting.getTestLengthSeconds());
                            probeData.setLogInterval(loggingSetting.getSamplingIntervalSeconds());
                            applyConfiguration = true;
                        }
                    }

                    // Commands run in order: apply config when needed, start SD logging, then
                    // disconnect each probe.
                    QueueExecutor queueExecutor = new QueueExecutor(ProbeHolder.getProbes());
                    if (applyConfiguration) {
                        queueExecutor.add(new ApplyConfigCommand());
                    }
                    queueExecutor.add(new LogToSDCardCommand()).add(new DisconnectCommand())
                            .runCommands(DataLoggingActivity.this);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    loggingContainerEnabled(true);
                    // The screen is left only when isInForeground() holds. Otherwise onResume leaves
                    // it later, because isRecordingToSd stays set.
                    if (isInForeground()) {
                        onBackPressed();
                    }
                }
            };
        }
    }

    /**
     * Must run off the UI thread: the availability command runs first so each probe's SD data flag
     * is current before it is read. Any probe with data gives false; no probes gives true.
     */
    private boolean allSdCardsAreEmpty() {
        boolean allEmpty = false;

        //Verify on which probes were logging data
        new QueueExecutor(ProbeHolder.getProbes()).add(new SDAvailabilityCommand()).runCommands(this);

        for (ProbeData probeData : ProbeHolder.getProbes()) {
            if (probeData.hasDataOnSdCard()) {
                return allEmpty;
            }
        }

        allEmpty = true;
        return allEmpty;
    }

    private void showDeleteAllDataInSdCardsDialog() {
        // Not opened again while already showing. The message names every probe whose card holds
        // data, and yes deletes that data and starts SD logging.
        if (deleteSdCardsDialog == null || !deleteSdCardsDialog.isShowing()) {

            StringBuilder stringBuilder = new StringBuilder(getString(R.string.probes_have_logs_title));
            for (ProbeData probeData : ProbeHolder.getProbes()) {
                if (probeData.hasDataOnSdCard()) {
                    stringBuilder.append(probeData.getDeviceAlias()).append("\n");
                }
            }
            stringBuilder.append("\n").append(getString(R.string.delete_the_data_and_log));

            CustomDialogBuilder builder = new CustomDialogBuilder(this);

            deleteSdCardsDialog = builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearAllDataAndStartRecordingAsync();
                }
            })
                    .setNegativeButton(R.string.no, null)
                    .setTitle(getString(R.string.warning))
                    .setMessage(stringBuilder.toString())
                    .show();
        }
    }

    /**
     * Only probes that reported data get the delete command; SD recording then starts as if the
     * cards had been empty.
     */
    private void clearAllDataAndStartRecordingAsync() {
        new AutoAsyncTask(false) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loggingContainerEnabled(false);
                buttonSaveEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<ProbeData> probesWithData = new ArrayList<>();
                for (ProbeData probeData : ProbeHolder.getProbes()) {
                    if (probeData.hasDataOnSdCard()) {
                        probesWithData.add(probeData);
                    }
                }
                new QueueExecutor(probesWithData).add(new DeleteDataCommand()).runCommands(DataLoggingActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loggingContainerEnabled(true);
                //Proceed with logging to sd cards
                startRecordingToSdAsync();
            }
        };
    }

    private void showProbesWithMissingSdCardsDialog() {
        StringBuilder stringBuilder = new StringBuilder(getString(R.string.dont_have_sd_cards_inside));
        for (ProbeData probe : ProbeHolder.getProbes()) {
            if (!probe.hasSdCard()) {
                stringBuilder.append(probe.getDeviceAlias()).append("\n");
            }
        }

        stringBuilder.append(getString(R.string.insert_sd_card_before_logging));
        new CustomDialogBuilder(this)
                .setPositiveButton(R.string.ok, null)
                .setTitle(getString(R.string.not_all_sd_cards_inserted))
                .setMessage(stringBuilder.toString())
                .show();
    }

    /**
     * False as soon as one probe lacks a card; an empty probe list counts as all having cards.
     */
    private boolean allProbesHaveSdCard() {
        boolean allHaveSdCard = false;
        for (ProbeData probe : ProbeHolder.getProbes()) {
            if (!probe.hasSdCard()) {
                return allHaveSdCard;
            }
        }

        allHaveSdCard = true;
        return allHaveSdCard;
    }

    /**
     * There is no cancel button; the dialog is dismissed without starting when it is closed any
     * other way.
     */
    private void showLongDurationWarningDialog() {
        new CustomDialogBuilder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.long_logging_duration_warning)
                .setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRecordingToApp();
                    }
                })
                .show();
    }

    /**
     * Manual mode counts one sample interval, continuous mode the whole test length; for example
     * manual with a 30 second interval counts down 30 seconds.
     */
    private int getLoggingDurationSeconds() {
        return loggingSetting.isManualMode() ?
                loggingSetting.getSamplingIntervalSeconds() : loggingSetting.getTestLengthSeconds();
    }

    /**
     * The dialog is built once, but its yes button is set again on each call so it uses this
     * call's onBackPressed flag. Yes discards the running sample; from the back button it then
     * leaves the screen.
     */
    private void showConfirmForStoppingMeasuring(final boolean onBackPressed) {
        if (stopSampleConfirmDialog == null) {
            stopSampleConfirmDialog = new CustomDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(getString(R.string.stop_logging_confirm))
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
        }
        stopSampleConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setupSavingIntervalAndCounterVisibility();
                cancelSaveLoggingAsync();
                if (onBackPressed) {
                    // Cleared before onBackPressed so that call falls through to leaving instead
                    // of reopening this dialog.
                    isRecordingToApp = false;
                    onBackPressed();
                }
            }
        });

        stopSampleConfirmDialog.show();
        CustomDialogBuilder.changeDialogStyle(stopSampleConfirmDialog);
    }

    /**
     * Report mode hides save, comment and photo and fades in Store and Discard from transparent;
     * leaving it does the reverse, fading comment and photo back in.
     */
    private void setReportModeEnabled(boolean enabled) {
        isInReportMode = enabled;

        if (enabled) {
            btnSave.setVisibility(View.GONE);
            btnAddComment.setVisibility(View.GONE);
            btnAddPhoto.setVisibility(View.GONE);

            btnStore.setAlpha(0f);
            btnDiscard.setAlpha(0f);
            btnStore.setVisibility(View.VISIBLE);
            btnDiscard.setVisibility(View.VISIBLE);
            btnStore.animate().alpha(1f).start();
            btnDiscard.animate().alpha(1f).start();
        } else {
            btnStore.setVisibility(View.GONE);
            btnDiscard.setVisibility(View.GONE);

            btnAddComment.setAlpha(0f);
            btnAddPhoto.setAlpha(0f);
            btnSave.setVisibility(View.VISIBLE);
            btnAddComment.setVisibility(View.VISIBLE);
            btnAddPhoto.setVisibility(View.VISIBLE);

            btnAddComment.animate().alpha(1f).start();
            btnAddPhoto.animate().alpha(1f).start();
        }
    }

    /**
     * In manual mode the sample with the current number is deleted and the measurement lists
     * rebuilt; collectors are reset in both modes, so readings after this start a new sample. The
     * probes are then told the sample was discarded.
     */
    private void cancelSaveLoggingAsync() {
        new AutoAsyncTask(true) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loggingContainerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (loggingSetting.isManualMode()) {
                    //Delete current unsaved sample
                    SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(DataLoggingActivity.this);
                    sampleDatabaseAdapter.deleteByNumber(currentTest.getId(), currentSampleNumber);
                    //Repopulate measurement table
                    populateSelectedMeasurements();
                }
                resetCollectors();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loggingContainerEnabled(true);
                showDiscardedOnProbe();
                resetUIStates();
            }
        };
    }

    /**
     * Dropping the collectors makes each probe's next reading create a new one with the current
     * writer, setting and lists.
     */
    private void resetCollectors() {
        collectors.clear();
        //Reset the first timestamp
        startLoggingTimestampMillis = 0;
    }

    /**
     * Returns the screen to idle: full-opacity save image, recording off, timer cancelled, counter
     * back to the full duration, new-test button and container enabled, screen allowed to sleep.
     */
    private void resetUIStates() {
        btnSave.setImageResource(R.drawable.datalogging_save);
        btnSave.setImageAlpha(255);
        setRecordingEnabled(false);
        currentCountDownTimer.cancel();
        updateUI();
        newTestIdButtonEnabled(true);
        loggingContainerEnabled(true);
        //Allow screen to sleep
        setKeepScreenAlive(false);
    }

    /**
     * Sent on resume, so any logging notification is removed whenever the screen is visible.
     */
    private void stopNotificationService() {
        Intent intent = new Intent(this, DataLoggingService.class);
        intent.setAction("com.ixrovo.android.action.STOP");
        startService(intent);
    }

    /**
     * The notification starts with the seconds left and the sample count.
     */
    private void startNotificationService() {
        Intent intent = new Intent(this, DataLoggingService.class);
        intent.setAction("com.ixrovo.android.action.START");
        intent.putExtra("notificationMessage",
                buildNotificationMessage(false));
        startService(intent);
    }

    /**
     * In manual mode probes first show the full sampling interval. Collection begins once
     * isRecordingToApp is set, and the new-test button is locked so the test cannot change
     * mid-run.
     */
    private void startRecordingToApp() {
        if (loggingSetting.isManualMode()) {
            sendDoDisplayCountdownCommand(loggingSetting.getSamplingIntervalSeconds());
        }

        //Prevent screen to sleep
        setKeepScreenAlive(true);

        setRecordingEnabled(true);
        newTestIdButtonEnabled(false);
        currentCountDownTimer.start();
        loggingContainerEnabled(true);
    }

    @OnClick(R.id.btn_store)
    void onStoreClicked() {
        dismissAlert();
        if (isInReportMode) {
            setReportModeEnabled(false);
            //increment the sample number
            currentSampleNumber++;
            //Show success
            showSuccess(getString(R.string.sample_saved));

            showSavedOnProbe();

            //Vibrate
            AlertUtils.vibrateAndSoundAlert(this);
        }
        resetUIStates();
    }

    @OnClick(R.id.btn_discard)
    void onDiscardClicked() {
        dismissAlert();
        if (isInReportMode) {
            showConfirmForDiscardLoggedSample(false);
        }
    }

    /**
     * Built once and given a new yes button on each call, like the stop dialog. Yes deletes the
     * pending sample, leaves report mode and, from the back button, leaves the screen;
     * isInReportMode is already false by then, so that call falls through.
     */
    private void showConfirmForDiscardLoggedSample(final boolean backButtonPressed) {
        if (discardSampleConfirmDialog == null) {
            discardSampleConfirmDialog = new CustomDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(getString(R.string.discard_sample))
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
        }
        discardSampleConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setupSavingIntervalAndCounterVisibility();
                cancelSaveLoggingAsync();
                setReportModeEnabled(false);
                showDiscardedOnProbe();
                if (backButtonPressed) {
                    onBackPressed();
                }
            }
        });
        discardSampleConfirmDialog.show();
        CustomDialogBuilder.changeDialogStyle(discardSampleConfirmDialog);

    }

    /**
     * The button is dimmed to half opacity when disabled.
     */
    private void newTestIdButtonEnabled(boolean enabled) {
        btnNewTestId.setEnabled(enabled);

        if (enabled) {
            btnNewTestId.setAlpha(1f);
        } else {
            btnNewTestId.setAlpha(0.5f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_data_logging, menu);

        MenuItem actionProgressBar = menu.findItem(R.id.action_progress_bar);
        actionProgressBar.setActionView(R.layout.progress_bar);
        ProgressBar progressBar = (ProgressBar) actionProgressBar.getActionView()
                .findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        actionProgressBar.setVisible(isActionProgressEnabled);

        MenuItem actionLoggingSettings = menu.findItem(R.id.action_logging_settings);
        if (isRecordingToApp) {
            actionLoggingSettings.setEnabled(false);
            actionLoggingSettings.getIcon().setAlpha(133);
        } else {
            actionLoggingSettings.setEnabled(true);
            actionLoggingSettings.getIcon().setAlpha(255);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_logging_settings) {
            Intent intent = new Intent(this, LoggingSettingsActivity.class);
            if (currentTest != null) {
                intent.putExtra("test", currentTest);
            }
            startActivityForResult(intent, REQUEST_LOGGING_SETTINGS);
            isInLoggingScreen = false;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        if (isRecordingToApp) {
            showConfirmForStoppingMeasuring(true);
        } else if (isInReportMode) {
            showConfirmForDiscardLoggedSample(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        stopNotificationService();
        if (isRecordingToApp) {
            //Prevent the sleep/wake process of the screen
            setKeepScreenAlive(true);
        }

        updateList();

        // After SD logging has started, coming back to this screen leaves it.
        if (isRecordingToSd) {
            onBackPressed();
        }

    }

    /**
     * Refreshes only the cards of probes that report being connected.
     */
    private void updateList() {
        for (ProbeData probe : ProbeHolder.getProbes()) {
            if (probe.getIsConnected()) {
                adapter.updateProbe(probe);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(batteryReceiver);

        if (isRecordingToApp) {
            //Start notification
            startNotificationService();
            //Allow sleep of the screen
            setKeepScreenAlive(false);
        }
    }

    @Override
    protected void onDestroy() {
        timeStampSynchronizer.clearTimeStamps();
        if (connectionHelper != null) {
            connectionHelper.stopScan();
        }

        ProbeController controller = ProbeController.getInstance(this);
        controller.removeLoggingListener(probeUpdateListener);

        super.onDestroy();
    }

    @Override
    protected void showSuccess(String message) {
        AlertUtils.showSuccess(grpCardContainer, message);
    }

    @Override
    protected void showError(String message) {
        AlertUtils.showError(grpCardContainer, message);
    }

    @Override
    protected void showWarning(String message) {
        AlertUtils.showWarning(grpCardContainer, message);
    }

    @Override
    public void onSampleNumberChanged(final int sampleNumber) {

        boolean isViewBeforeSave = loggingSetting.isManualMode() && loggingSetting.isViewBeforeSave();

        if (!isViewBeforeSave) {
            if (isRecordingToApp && sampleNumber > 2 && sampleNumber - 1 != currentSampleNumber) {
                //Sample numbers out of sequence: disconnect from all probes
                Log.e(TAG, "Out of range probes!");
                for (ProbeData probeData : ProbeHolder.getProbes()) {
                    ProbeController.getInstance(this).disconnect(probeData, false, false);
                }
            } else {
                currentSampleNumber = sampleNumber;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSampleName.setText(String.format(getString(R.string.sample_name), currentSampleNumber));
                    }
                });
            }
        }
    }

    @Override
    public void onSampleSaved(Sample sample) {

    }

    @Override
    public void onLoggingFinished() {
        Log.d(TAG, "Logging finished");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecordingToApp) {
                    finishCountDown();
                }
            }
        });
    }

    @Override
    public void onViewBeforeSaveMeasurementsReady(final ProbeData probeData, final List<Measurement> measurements) {
        Log.d(TAG, "Update " + probeData.getDeviceAlias() + "-" + probeData.getSerialNumber() + " measurements for View Before Save");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtDuration.setText(LocaleFormatUtils.durationTimeFormatWithSeconds(0));

                adapter.updateMeasurementsManually(probeData, measurements);
            }
        });
    }

}
