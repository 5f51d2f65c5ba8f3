/*
 * Runs a duct traverse for one probe. It sends the duct's inner dimensions to the probe, lets the
 * user pick insertion points on a round or rectangular duct drawing, records one timed sample per
 * point and keeps a running average velocity and flow for the test. The first save creates the
 * test, probe and measurement rows in the background. After that, each recording runs a countdown
 * while probe callbacks feed readings to a MeasurementsCollector and a SampleWriter. When logging
 * ends, the sample is either stored at once or held in a report mode until the user stores or
 * discards it.
 */
package com.ixrovo.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.ble.commands.ApplyAdvancedConfigCommand;
import com.ixrovo.android.ble.commands.DoDisplayCountDownCommand;
import com.ixrovo.android.ble.commands.QueueExecutor;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseSampleLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseTestLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.DuctTraverseSampleLog;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.models.DuctTraverseTestLog;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.StandardActualSetting;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.views.CircleDuctView;
import com.ixrovo.android.ui.views.DuctView;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.ui.views.SquareDuctView;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CameraManager;
import com.ixrovo.android.utils.ConnectionHelper;
import com.ixrovo.android.utils.CountDownTimerWithSeconds;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.FlowCalculator;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.LoggingUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.MeasurementsCollector;
import com.ixrovo.android.utils.SampleWriter;
import com.ixrovo.android.utils.StandardActualUtils;
import com.ixrovo.android.utils.StorageUtils;
import com.ixrovo.android.utils.TimeStampSynchronizer;
import com.ixrovo.android.utils.UnitConverter;
import com.ixrovo.android.utils.UserPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the collector, sample writer and camera listener interfaces, because those helpers
 * are built with this activity as their callback target and report back through it.
 */
public class DuctTraverseActivity extends BaseActivity implements MeasurementsCollector.CollectorListener, SampleWriter.SampleWriterListener, CameraManager.CameraListener {

    public static final int DUCT_SIZE_IMPERIAL_INCHES_PRECISION = 2;
    public static final int DUCT_SIZE_METRIC_METERS_PRECISION = 5;
    public static final int DUCT_SIZE_METRIC_MILLIMETERS_PRECISION = 0;

    /**
     * Intent extra key under which the caller passes the DuctTraverseScreenData parcel. Without
     * it, initFields logs an error and finishes.
     */
    public static final String EXTRA_DUCT_TRAVERSE_SCREEN_DATA = "ductTraverseScreenData";

    /**
     * Result code returned when the traverse ends with every point logged, or when the user
     * confirms leaving a partly logged traverse.
     */
    public static final int RESULT_LOGGING_DONE = 11;

    private static final String TAG = "DuctTraverseActivity";

    /**
     * Lower bound applied to the sample interval from the screen data, so an interval of 0 becomes
     * 1 second.
     */
    private static final int MINIMUM_SAMPLE_DURATION_SECS = 1;

    @Bind(R.id.txt_test_id_name) TextView txtTestIdName;

    @Bind(R.id.txt_duration) TextView txtDuration;
    @Bind(R.id.txt_air_density) TextView txtAirDensity;
    @Bind(R.id.btn_save) ImageButton btnSave;
    @Bind(R.id.btn_add_comment) View btnAddComment;
    @Bind(R.id.btn_add_photo) View btnAddPhoto;
    @Bind(R.id.btn_store) View btnStore;
    @Bind(R.id.btn_discard) View btnDiscard;

    @Bind(R.id.img_duct_left) View imgDuctLeft;
    @Bind(R.id.img_duct_right) View imgDuctRight;
    @Bind(R.id.img_duct_up) View imgDuctUp;
    @Bind(R.id.img_duct_down) View imgDuctDown;

    @Bind(R.id.card_view) CardView grpCard;
    @Bind(R.id.duct_view) CircleDuctView circleDuctView;
    @Bind(R.id.square_duct_view) SquareDuctView rectangularDuctView;

    @Bind(R.id.grp_card_container) ViewGroup grpCardContainer;
    @Bind(R.id.grp_logging_container) ViewGroup grpLoggingContainer;
    @Bind(R.id.grp_info_bubble_top) ViewGroup grpInfoBubbleTop;
    @Bind(R.id.grp_info_bubble_bottom) ViewGroup grpInfoBubbleBottom;

    private int userId;
    /**
     * Set when the probe fails and cleared when it reconnects. While true, save presses show a
     * warning and the probe's data, measurement and button callbacks are ignored.
     */
    private boolean isDisconnected;
    /**
     * True from the start of a countdown until the sample is stored or discarded. It locks point
     * navigation and sends save and back presses to the stop confirmation.
     */
    private boolean isRecordingToApp;
    /**
     * Received time of the first reading of the current recording. A value of 0 means no reading
     * has arrived yet, so the next reading sets it.
     */
    private long startLoggingTimestampMillis;

    /**
     * Inner cross-section area in square inches, computed once in updateProbeWithDuctData. Every
     * flow calculation uses it, and it is stored in the test log.
     */
    private double ductAreaSquareInches;
    /**
     * Unit codes picked from the user's preferred units. Each stays 0 if no preferred code
     * matches.
     */
    private int flowUnit;
    private int velocityUnit;

    /**
     * Point being recorded, captured from the duct view when a recording starts. The map keys and
     * the insertion depth written to the sample log come from it.
     */
    private PointF currentPoint;
    /**
     * Last point tapped in the duct view. It is used only to tell a repeat tap, which toggles the
     * bubble, from a new selection.
     */
    private PointF currentlySelectedPoint;

    private Probe currentProbe;
    private Test currentTest;
    /**
     * Holders for views inside the probe card and the two info bubbles, created in initViews.
     */
    private CardHolder cardHolder;
    private SampleWriter sampleWriter;
    private InfoBubbleHolder infoBubbleTopHolder;
    private InfoBubbleHolder infoBubbleBottomHolder;
    private FlowCalculator flowCalculator;
    /**
     * One Measurement template per probe measurement slot, built when the test is created. It is
     * null until then, which keeps onMeasurementsChanged from collecting.
     */
    private List<Measurement> currentMeasurements;
    private DuctTraverseScreenData screenData;
    /**
     * Row describing the duct for this test. It is created with the test, updated with averages
     * after each stored sample and marked completed on a full exit.
     */
    private DuctTraverseTestLog ductTraverseTestLog;
    /**
     * Shared source of each reading's received time per probe. Entries are removed when the probe
     * fails and cleared on destroy.
     */
    private TimeStampSynchronizer timeStampSynchronizer;
    private CountDownTimerWithSeconds currentCountDownTimer;

    /**
     * Confirmation dialogs built once and reused. Their positive button is replaced on every show.
     */
    private AlertDialog stopSampleConfirmDialog;
    private AlertDialog allProbesDisconnectedDialog;
    private AlertDialog discardSampleConfirmDialog;

    private boolean isInMetricUnits;
    /**
     * True while a finished sample waits for store or discard. It locks navigation and hides the
     * save, comment and photo buttons.
     */
    private boolean isInReportMode;
    private ConnectionHelper connectionHelper;

    //    We use these maps to save the existing logged measurements and points to edit them later
    private Map<PointF, Sample> loggedPoints = new HashMap<>();
    /**
     * Value shown in the info bubble for each logged point: the velocity when
     * isPrimaryMeasurementVelocity holds, otherwise the flow derived from it and the duct area. It
     * is filled only when a sample is stored, so a point present in loggedPoints but missing here
     * has an unconfirmed first sample.
     */
    private Map<PointF, Double> loggedMeasurement = new HashMap<>();

    private MeasurementsCollector measurementsCollector;
    /**
     * Sample written for a point that already had one. It replaces the old sample when stored and
     * is deleted when discarded; it is null outside a re-measurement.
     */
    private Sample sampleReplacement;
    private ProbeController probeController;
    private ProbeData probeData;
    private CameraManager cameraManager;

    /**
     * Settings for one recording, built from the screen data and shared with the collector, the
     * sample writer and the countdown.
     */
    private LoggingSetting loggingSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_duct_traverse);
    }

    @Override
    protected void initFields() {
        super.initFields();
        // Registered before any other setup, so onDestroy can always remove the listener even when
        // this method finishes early.
        probeController = ProbeController.getInstance(this);
        probeController.addLoggingListener(probeListener);

        // Read once; every length label in the info bubble follows this choice.
        isInMetricUnits = isMetricUnit();

        if (getIntent().hasExtra(EXTRA_DUCT_TRAVERSE_SCREEN_DATA)) {
            screenData = getIntent().getParcelableExtra(EXTRA_DUCT_TRAVERSE_SCREEN_DATA);
            // The probe must be known to ProbeHolder under the serial from the screen data.
            // Otherwise the screen closes before any view setup uses probeData.
            probeData = ProbeHolder.getProbeDataBySerial(screenData.getProbeSerial());

            if (probeData == null) {
                Log.e(TAG, "No probe associated to this screen");
                finish();
                return;
            }

            cameraManager = new CameraManager(this);
            // Needs probeData, resolved above.
            setupBleRelatedData();
            // Order matters from here: userId must be set before populateLoggingSetting copies it,
            // and both unit codes must be chosen before the FlowCalculator is built.
            userId = UserPrefs.getLoggedInUser(this).getId();
            timeStampSynchronizer = TimeStampSynchronizer.getInstance();
            populateLoggingSetting();
            // Also sets ductAreaSquareInches, which every later save relies on.
            updateProbeWithDuctData();
            setupFlowUnit();
            setupVelocityUnit();
            // Converts velocity to flow in the chosen units, both for each stored point and for
            // the test average.
            flowCalculator = new FlowCalculator(velocityUnit, flowUnit);
        } else {
            Log.e(TAG, "No data passed from the previous screen");
            finish();
        }
    }

    /**
     * Takes the first preferred unit code that is 15, 16, 17 or 18, in preference order. For
     * example, preferences {1, 17, 15} give 17. With no match, flowUnit keeps its default of 0.
     */
    private void setupFlowUnit() {
        int[] preferredUoM = UserPrefs.getPreferredUoM(this);
        for (int unit : preferredUoM) {
            if (unit == 15 || unit == 18 || unit == 17 || unit == 16) {
                flowUnit = unit;
                break;
            }
        }
    }

    /**
     * Same scan as setupFlowUnit, but for codes 1 and 2. For example, preferences {15, 2, 1} give
     * 2.
     */
    private void setupVelocityUnit() {
        int[] preferredUoM = UserPrefs.getPreferredUoM(this);
        for (int unit : preferredUoM) {
            if (unit == 1 || unit == 2) {
                velocityUnit = unit;
                break;
            }
        }
    }

    /**
     * Builds a ConnectionHelper that watches only this screen's probe. onProbeFailed uses it to
     * reconnect, and onDestroy stops its scan.
     */
    private void setupBleRelatedData() {
        List<String> connectedProbesSerials = new ArrayList<>();
        connectedProbesSerials.add(probeData.getSerialNumber());
        connectionHelper = new ConnectionHelper(this, probeController, connectedProbesSerials);
    }

    /**
     * Builds the settings for a single recording from fixed mode and destination values, the
     * current user and the screen's interval and view-before-save flag.
     */
    private void populateLoggingSetting() {
        loggingSetting = new LoggingSetting();
        // For example, an interval of 0 from the screen data becomes 1, while 30 stays 30.
        loggingSetting.setSamplingIntervalManualSeconds(screenData.getSampleIntervalSeconds() < MINIMUM_SAMPLE_DURATION_SECS ? MINIMUM_SAMPLE_DURATION_SECS : screenData.getSampleIntervalSeconds());
        loggingSetting.setLoggingMode(1);
        loggingSetting.setSaveDataTo(1);
        loggingSetting.setUserId(userId);
        loggingSetting.setViewBeforeSave(screenData.isViewBeforeSave());
    }

    /**
     * Turns the outer duct size from the screen data into an inner size by removing the wall
     * thickness on both sides. It stores that size on the probe data, keeps the area in square
     * inches and pushes the new configuration to the probe.
     */
    private void updateProbeWithDuctData() {
        double ductArea;

        double thicknessInches = screenData.getThicknessInches();
        if (screenData.getDuctType() == 2) {
            // Example: a 12 in diameter with 0.5 in walls gives a radius of (12 - 1) / 2 = 5.5 in
            // and an area of about 95.03 sq in.
            double ductRadius = (screenData.getDiameterInches() - (2 * thicknessInches)) / 2;
            probeData.setDuctRadiusInches((float) ductRadius);
            probeData.setDuctShape((byte) 0);
            ductArea = Math.PI * ductRadius * ductRadius;
        } else {
            // Example: 20 x 10 in outside with 0.5 in walls gives 19 x 9 in inside and an area of
            // 171 sq in.
            double ductWidthInches = screenData.getWidthInches() - (2 * thicknessInches);
            double ductHeightInches = screenData.getHeightInches() - (2 * thicknessInches);

            probeData.setDuctWidthInches((float) ductWidthInches);
            probeData.setDuctHeightInches((float) ductHeightInches);
            probeData.setDuctShape((byte) 1);

            ductArea = ductWidthInches * ductHeightInches;
        }

        ductAreaSquareInches = ductArea;

        // Queues the configuration command for this probe so its own duct settings match the inner
        // dimensions just set.
        new QueueExecutor()
                .addProbe(probeData)
                .add(new ApplyAdvancedConfigCommand())
                .runCommands(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initFields may already have called finish without setting screenData or probeData.
        // Stopping here keeps the setup below from dereferencing them.
        if (isFinishing()) {
            return;
        }

        cardHolder = new CardHolder(grpCard);
        infoBubbleTopHolder = new InfoBubbleHolder(grpInfoBubbleTop);
        infoBubbleBottomHolder = new InfoBubbleHolder(grpInfoBubbleBottom);

        resetDuration();
        cardHolder.txtAverageFlowUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(flowUnit, this));
        setupSavingIntervalAndCounterVisibility();
        changeDuctViewsVisibility();
        setupDuctViews();
        setupToolbar();
        setupStatusBar();
        setupAirDensity();
        // Comment and photo need a test, which exists only after the first save.
        setTestRelatedElementsEnabled(false);
    }

    /**
     * Dims the test name and disables the comment and photo buttons until a test exists. The name
     * label is only dimmed, never disabled.
     */
    private void setTestRelatedElementsEnabled(boolean enabled) {
        if (enabled) {
            txtTestIdName.setAlpha(1f);
            btnAddComment.setAlpha(1f);
            btnAddPhoto.setAlpha(1f);
        } else {
            txtTestIdName.setAlpha(0.5f);
            btnAddComment.setAlpha(0.5f);
            btnAddPhoto.setAlpha(0.5f);
        }
        btnAddComment.setEnabled(enabled);
        btnAddPhoto.setEnabled(enabled);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Both duct views share one listener; only the view matching the duct type is visible.
        rectangularDuctView.setOnPointSelectedListener(ductListener);
        circleDuctView.setOnPointSelectedListener(ductListener);
        grpInfoBubbleTop.setOnClickListener(infoBubbleClickListener);
        grpInfoBubbleBottom.setOnClickListener(infoBubbleClickListener);
    }

    /**
     * A round duct draws three diameters when isLogT is set and two otherwise, each with one point
     * per diameter insertion depth. A rectangular duct gets a grid sized by the vertical and
     * horizontal insertion counts.
     */
    private void setupDuctViews() {
        if (screenData.getDuctType() == 2) {
            circleDuctView.setDiametersCount(screenData.isLogT() ? 3 : 2);
            circleDuctView.setPointsCountOnDiameter(screenData.getDiameterInsertions().length);
        } else {
            rectangularDuctView.setDuctOrientation(screenData.getOrientation());
            rectangularDuctView.setPointsCount(screenData.getVerticalInsertions().length, screenData.getHorizontalInsertions().length);
        }
    }

    /**
     * Hides the unused duct view and the arrows that do not apply. Round ducts and rectangular
     * orientation 1 keep left and right; other rectangular orientations keep up and down.
     */
    private void changeDuctViewsVisibility() {
        if (screenData.getDuctType() == 2) {
            rectangularDuctView.setVisibility(View.GONE);
            imgDuctUp.setVisibility(View.INVISIBLE);
            imgDuctDown.setVisibility(View.INVISIBLE);
        } else {
            circleDuctView.setVisibility(View.GONE);
            if (screenData.getOrientation() == 1) {
                imgDuctUp.setVisibility(View.INVISIBLE);
                imgDuctDown.setVisibility(View.INVISIBLE);
            } else {
                imgDuctLeft.setVisibility(View.INVISIBLE);
                imgDuctRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.data_logging_background)));
        getSupportActionBar().setTitle(getString(R.string.duct_traverse));

        // Tints the back arrow white so it shows on the toolbar colour.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    private void setupStatusBar() {
        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // the status bar is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getColorByResource(R.color.black));
        }
    }

    /**
     * Reads the user's standard or actual air density setting off the UI thread, then labels
     * txtAirDensity to match.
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
                int userId = UserPrefs.getLoggedInUser(DuctTraverseActivity.this).getId();

                StandardActualDatabaseAdapter standardActualDatabaseAdapter = new StandardActualDatabaseAdapter(DuctTraverseActivity.this);
                StandardActualSetting standardActualSetting = standardActualDatabaseAdapter.findByUserId(userId);

                if (standardActualSetting == null) {
                    // A user without a setting gets a default row, so later lookups find one.
                    standardActualSetting = StandardActualUtils.buildDefaultStandardActualSetting(userId);
                    standardActualDatabaseAdapter.insert(standardActualSetting);
                }
                isActual = standardActualSetting.isActual();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isActual) {
                    txtAirDensity.setText(R.string.actual_air_density);
                } else {
                    txtAirDensity.setText(R.string.standard_air_density);
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_duct_traverse, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Done goes through the same exit checks as back.
            case R.id.action_done:
                onDoneClicked();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDoneClicked() {
        onBackPressed();
    }

    /**
     * Deletes the test in the background only if it has no samples, then finishes. When no test
     * has been created yet, nothing is deleted.
     */
    private void deleteTestIfEmptyAndFinish() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                if (isCurrentTestEmpty()) {
                    TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(DuctTraverseActivity.this);
                    testDatabaseAdapter.deleteTestAndUpdateRecentTestNumber(userId, currentTest.getId(), true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finish();
            }
        };
    }

    /**
     * Runs on the background thread of its caller. It returns false when no test exists, so a
     * screen left before the first save deletes nothing.
     */
    private boolean isCurrentTestEmpty() {
        if (currentTest != null) {
            SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(this);
            int sampleCount = sampleDatabaseAdapter.findSampleCountByTestId(currentTest.getId());
            return sampleCount == 0;
        }
        return false;
    }

    /**
     * Chooses the exit path from the screen state. During a recording it asks to stop, in report
     * mode it asks to discard the held sample, and otherwise it decides by how many points are
     * logged.
     */
    @Override
    public void onBackPressed() {
        if (isRecordingToApp && !isInReportMode) {
            // Presses in the first second of a countdown are ignored. With a 10 s manual interval,
            // the dialog appears only once 9 s or fewer remain.
            if (currentCountDownTimer.getSecondsUntilFinish() <= loggingSetting.getSamplingIntervalManualSeconds() - 1) {
                showConfirmForStoppingMeasuring(true);
            }
        } else if (isInReportMode) {
            showConfirmForDiscardLoggedSample(true);
        } else {
            // With no point logged, the empty test may be deleted before leaving.
            if (loggedPoints.isEmpty()) {
                deleteTestIfEmptyAndFinish();
            } else if (loggedPoints.size() < getDuctView().getPointsCount()) {
                showConfirmForEndLogging();
            } else {
                setTestCompletedAndFinish();
            }
        }
    }

    /**
     * Marks the duct test log completed in the database, then returns RESULT_LOGGING_DONE and
     * finishes.
     */
    private void setTestCompletedAndFinish() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                ductTraverseTestLog.setCompleted(true);
                DuctTraverseTestLogDatabaseAdapter ductTestDataAdapter = new DuctTraverseTestLogDatabaseAdapter(DuctTraverseActivity.this);
                ductTestDataAdapter.update(ductTraverseTestLog);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setResult(RESULT_LOGGING_DONE);
                finish();
            }
        };
    }

    /**
     * Duct type 2 uses the circle view; every other type uses the rectangular view.
     */
    private DuctView getDuctView() {
        return screenData.getDuctType() == 2 ? circleDuctView : rectangularDuctView;
    }

    /**
     * Asks before leaving a traverse with unlogged points. Yes returns RESULT_LOGGING_DONE without
     * marking the test log completed.
     */
    private void showConfirmForEndLogging() {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        // The confirm title is replaced at once by the second setTitle.
        builder.setTitle(R.string.confirm)
                .setTitle(getString(R.string.end_duct_traverse))
                .setMessage(getString(R.string.end_logging_warning))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_LOGGING_DONE);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Fills an info bubble for grid point (x, y). It shows the stored value in the probe's primary
     * unit, or "--" if there is none, plus the two insertion depths in mm or inches.
     */
    private void setInfoBubble(int x, int y, InfoBubbleHolder infoBubble) {
        byte unitCode = probeData.getPrimaryMeasurementUnit().getUnitCode();
        byte measurementCode = probeData.getPrimaryMeasurementUnit().getMeasurementCode();
        infoBubble.txtFlowUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(unitCode, this));
        // PointF equality compares coordinates, so a new PointF finds the entry stored for the
        // same point.
        Double primaryMeasurementValue = loggedMeasurement.get(new PointF(x, y));
        if (primaryMeasurementValue != null) {
            infoBubble.txtFlowValue.setText(MeasurementUtils.getFormattedMeasurementString(primaryMeasurementValue, measurementCode, unitCode));
        } else {
            infoBubble.txtFlowValue.setText("--");
        }
        String lengthUnit;
        if (isInMetricUnits) {
            lengthUnit = getString(R.string.mm);
        } else {
            lengthUnit = getString(R.string.inch);
        }

        double topInsertion;
        double bottomInsertion;

        int ductType = screenData.getDuctType();
        int orientation = screenData.getOrientation();

        // Rectangular, orientation 1: the column index x picks the top depth, and the mirror index
        // picks the bottom one. With 4 depths, x = 1 shows h[1] at the top and h[2] at the bottom.
        if (ductType == 1 && orientation == 1) {
            double[] horizontalInsertions = screenData.getHorizontalInsertions();
            topInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(horizontalInsertions[x]) : horizontalInsertions[x];
            bottomInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(horizontalInsertions[horizontalInsertions.length - x - 1]) : horizontalInsertions[horizontalInsertions.length - x - 1];

        } else if (ductType == 1 && orientation == 2) {
            // Rectangular, orientation 2: the row index y picks the bottom depth, and its mirror
            // picks the top one. With 5 depths, y = 0 gives v[0] at the bottom and v[4] at the
            // top.
            double[] verticalInsertions = screenData.getVerticalInsertions();
            bottomInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(verticalInsertions[y]) : verticalInsertions[y];
            topInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(verticalInsertions[verticalInsertions.length - y - 1]) : verticalInsertions[verticalInsertions.length - y - 1];
        } else {
            double[] diameterInsertions = screenData.getDiameterInsertions();
            // Pairs each depth with the same point's depth from the opposite end of the diameter:
            // the depths are symmetric, so it is the mirror index. With 6 depths, y = 0 pairs with
            // 5 and y = 4 pairs with 1.
            int symmetricIndex = diameterInsertions.length - y - 1;

            bottomInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(diameterInsertions[y]) : diameterInsertions[y];
            topInsertion = isInMetricUnits ? DimensionUnitsUtils.inchesToMms(diameterInsertions[symmetricIndex]) : diameterInsertions[symmetricIndex];

            // The two depths are swapped for x = 2 always, and for x = 1 when isLogT is off.
            if (x == 2 || (!screenData.isLogT() && x == 1)) {
                double temp = topInsertion;
                topInsertion = bottomInsertion;
                bottomInsertion = temp;
            }
        }

        // Millimetres are shown with no decimals and inches with two.
        String topInsertionText = FloatUtils.formatNumberWithLocale(topInsertion, isInMetricUnits ? 0 : 2);
        String bottomInsertionText = FloatUtils.formatNumberWithLocale(bottomInsertion, isInMetricUnits ? 0 : 2);

        infoBubble.txtInsertionTop.setText(String.format("%s %s", topInsertionText, lengthUnit));
        infoBubble.txtInsertionBottom.setText(String.format("%s %s", bottomInsertionText, lengthUnit));

        setInsertionImages(infoBubble, x);
    }

    /**
     * Picks the pair of depth diagrams from the duct type, the orientation and, for round ducts,
     * the diameter index and count. Rectangular orientation 2 and unmatched indexes leave the
     * images as they were.
     */
    private void setInsertionImages(InfoBubbleHolder infoBubble, int diameterNumber) {
        int ductType = screenData.getDuctType();
        int orientation = screenData.getOrientation();

        if (ductType == 1 && orientation == 1) {
            infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth3);
            infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth4);
        } else if (ductType == 2) {

            int diameterCount = circleDuctView.getDiametersCount();

            if (diameterCount == 2) {
                if (diameterNumber == 0) {
                    infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth2);
                    infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth1);
                } else if (diameterNumber == 1) {
                    infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth3);
                    infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth4);
                }
            } else if (diameterCount == 3) {
                if (diameterNumber == 0) {
                    infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth2);
                    infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth1);
                } else if (diameterNumber == 1) {
                    infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth8);
                    infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth7);
                } else if (diameterNumber == 2) {
                    infoBubble.imgDuctDepthTop.setImageResource(R.drawable.ducttrav_pt_depth6);
                    infoBubble.imgDuctDepthBottom.setImageResource(R.drawable.ducttrav_pt_depth5);
                }
            }
        }
    }

    /**
     * Shows the probe card in normal colours while the probe is connected, and greyed out with a
     * faded icon after it fails.
     */
    private void probeCardEnabled(boolean enabled) {
        if (enabled) {
            grpCard.setCardBackgroundColor(getColorByResource(R.color.white));
            cardHolder.txtAverageFlowTitle.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtAverageFlow.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtAverageFlowUnit.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtCorrectionOffset.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtDeviceName.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtPrimaryUnit.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtPrimaryMeasurement.setTextColor(getColorByResource(R.color.black));
            cardHolder.txtDuctSize.setTextColor(getColorByResource(R.color.black));
            cardHolder.imgPrimary.setImageAlpha(0xFF);
        } else {
            grpCard.setCardBackgroundColor(getColorByResource(R.color.grey_d5));
            cardHolder.txtAverageFlowTitle.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtAverageFlow.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtAverageFlowUnit.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtCorrectionOffset.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtDeviceName.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtPrimaryUnit.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtPrimaryMeasurement.setTextColor(getColorByResource(R.color.grey_80));
            cardHolder.txtDuctSize.setTextColor(getColorByResource(R.color.grey_80));
            // An alpha of 0x85 is 133 of 255, leaving the icon about half visible.
            cardHolder.imgPrimary.setImageAlpha(0x85);
        }
    }

    private int getColorByResource(@ColorRes int color) {
        return ContextCompat.getColor(this, color);
    }

    /**
     * Creates the collector on the first reading of a recording, so each recording starts with a
     * fresh one after resetMeasurementCollector. Each reading is then passed on with the
     * recording's start time.
     */
    private void collectMeasurements(final ProbeData probe, final long receivedTimestampMillis) {
        if (measurementsCollector == null) {
            measurementsCollector = new MeasurementsCollector(this, sampleWriter, loggingSetting, currentMeasurements);
        }

        measurementsCollector.collectMeasurements(probe, startLoggingTimestampMillis, receivedTimestampMillis);
    }

    /**
     * Shows the duct's outside size on the probe card: the inner size kept on the probe data plus
     * twice the wall thickness.
     */
    private void populateDuctShape() {
        // Metric here means the probe's unit for measurement code 8 is anything other than 15.
        // This follows the probe, not isInMetricUnits.
        boolean isMetric = probeData.getUnitCodeByMeasurementCode((byte) 8) != 15;
        double thickness = screenData.getThicknessInches();
        thickness = isMetric ? DimensionUnitsUtils.inchesToMms(thickness) : thickness;
        // Example: a 19 x 9 in inner duct with 0.5 in walls shows as 20 x 10 in.
        double overallThickness = thickness * 2;
        if (probeData.getDuctShape() == 1) {
            cardHolder.imgDuctShape.setImageResource(R.drawable.probescard_duct_rectangular);
            double ductWidth = isMetric ? DimensionUnitsUtils.inchesToMms(probeData.getDuctWidthInches()) : FloatUtils.getDoubleValue(probeData.getDuctWidthInches());
            double ductHeight = isMetric ? DimensionUnitsUtils.inchesToMms(probeData.getDuctHeightInches()) : FloatUtils.getDoubleValue(probeData.getDuctHeightInches());
            cardHolder.txtDuctSize.setText(getString(R.string.duct_size_square_placeholder,
                    FloatUtils.formatNumberWithLocale((ductWidth + overallThickness), isMetric ? 0 : 2),
                    FloatUtils.formatNumberWithLocale((ductHeight + overallThickness), isMetric ? 0 : 2),
                    isMetric ? getString(R.string.mm) : getString(R.string.inch)));
        } else {
            cardHolder.imgDuctShape.setImageResource(R.drawable.probescard_duct_circular);
            double ductRadius = isMetric ? DimensionUnitsUtils.inchesToMms(probeData.getDuctRadiusInches())
                    : FloatUtils.getDoubleValue(probeData.getDuctRadiusInches());
            cardHolder.txtDuctSize.setText(getString(R.string.duct_size_circle_placeholder,
                    FloatUtils.formatNumberWithLocale(((2 * ductRadius) + overallThickness), isMetric ? 0 : 2),
                    isMetric ? getString(R.string.mm) : getString(R.string.inch)));
        }
    }

    /**
     * Hides the battery icon when the level reads 0. Otherwise it shows the charging icon or the
     * image for the level.
     */
    private void populateBattery() {
        if (probeData.getBatteryLevel() == 0) {
            cardHolder.imgBattery.setVisibility(View.GONE);
        } else {
            if (probeData.isCharging()) {
                cardHolder.imgBattery.setVisibility(View.VISIBLE);
                cardHolder.imgBattery.setImageResource(R.drawable.probes_card_batt_charging);
            } else {
                cardHolder.imgBattery.setVisibility(View.VISIBLE);
                cardHolder.imgBattery.setImageResource(MeasurementUtils.getBatteryImage(probeData));
            }
        }
    }

    /**
     * Refreshes the live primary reading, its unit and its measurement icon from probeData.
     */
    private void populatePrimaryValues() {
        cardHolder.txtPrimaryMeasurement.setText(probeData.getRoundedMeasurementByPositionString(probeData.getPrimaryMeasurementPosition()));
        cardHolder.txtPrimaryUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(probeData.getUnit(probeData.getPrimaryMeasurementPosition()).getUnitCode(), this));
        cardHolder.imgPrimary.setImageResource(MeasurementUtils.getMeasurementTypeImage(probeData.getPrimaryMeasurementUnit().getMeasurementCode(), MeasurementUtils.IMAGE_BIG));
    }

    /**
     * Shows a correction factor when the type allows one and it differs from 1. Otherwise it shows
     * an offset when allowed and non-zero, converted to the shown unit. Otherwise it hides the
     * label but keeps its space.
     */
    private void populateCorrectionOrOffsetInView(ProbeData metaprobe, ProbeMeasurementUnit unit, TextView tvCorrection) {
        double correction = metaprobe.getCorrection(unit.getMeasurementCode());
        double offset = metaprobe.getCorrection(unit.getMeasurementCode());

        if (MeasurementUtils.canHaveCorrection(unit.getMeasurementCode(), metaprobe.getModel()) && correction != 1) {
            tvCorrection.setVisibility(View.VISIBLE);
            String formattedString = FloatUtils.formatNumberWithLocale(correction, 2);
            tvCorrection.setText(getString(R.string.correction_holder, formattedString));
        } else if (MeasurementUtils.canHaveOffset(unit.getMeasurementCode()) && offset != 0) {
            tvCorrection.setVisibility(View.VISIBLE);

            // Code 5 offsets are converted from unit 6, and code 2 offsets go through the
            // temperature-offset conversion, before formatting.
            if (unit.getMeasurementCode() == 5) {
                offset = UnitConverter.convert(offset, (byte) 6, unit.getUnitCode(), unit.getMeasurementCode());
            } else if (unit.getMeasurementCode() == 2) {
                offset = UnitConverter.convertTemperatureOffsetFromCanonical(offset, unit.getUnitCode());
            }

            String formattedString = MeasurementUtils.getFormattedMeasurementString(offset, unit);
            tvCorrection.setText(getString(R.string.offset_holder, formattedString));
        } else {
            tvCorrection.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Up moves the rectangular selection forward and down moves it back; these arrows are hidden
     * for round ducts.
     */
    @OnClick(R.id.img_duct_up)
    public void onUpClicked() {
        rectangularDuctView.setNextPointSelected();
    }

    @OnClick(R.id.img_duct_down)
    public void onDownClicked() {
        rectangularDuctView.setPreviousPointSelected();
    }

    /**
     * Left and right step through whichever duct view matches the duct type.
     */
    @OnClick(R.id.img_duct_left)
    public void onLeftClicked() {
        if (screenData.getDuctType() == 1) {
            rectangularDuctView.setPreviousPointSelected();
        } else {
            circleDuctView.setPreviousPointSelected();
        }
    }

    @OnClick(R.id.img_duct_right)
    public void onRightClicked() {
        if (screenData.getDuctType() == 1) {
            rectangularDuctView.setNextPointSelected();
        } else {
            circleDuctView.setNextPointSelected();
        }
    }

    /**
     * One button with three roles. The first press creates the test and then calls back here to
     * start recording, a press during a recording asks to stop, and any other press records the
     * selected point.
     */
    @OnClick(R.id.btn_save)
    void onSaveClicked() {
        dismissAlert();

        // Nothing starts while the probe is disconnected; the user gets the warning instead.
        if (isDisconnected) {
            showProbeDisconnectedWarningDialog();
            return;
        }

        if (currentTest == null) {
            // The async setup calls onSaveClicked again when it is done. currentTest is set by
            // then, so that second call records.
            setupLoggingDataAndStartLogging();
        } else if (isRecordingToApp) {
            // Same first-second rule as onBackPressed.
            if (currentCountDownTimer.getSecondsUntilFinish() <= loggingSetting.getSamplingIntervalManualSeconds() - 1) {
                showConfirmForStoppingMeasuring(false);
            }
        } else {
            // The point is fixed now, so later selection changes do not move the sample being
            // recorded.
            currentPoint = getDuctView().getPointSelected();
            startRecordingToApp();
        }
    }

    /**
     * Asks whether to stop the running recording; yes discards the partial sample. When reached
     * from back, it clears isRecordingToApp at once so the repeated onBackPressed takes the leave
     * path instead of asking again.
     */
    private void showConfirmForStoppingMeasuring(final boolean isBackPressed) {
        if (stopSampleConfirmDialog == null) {
            stopSampleConfirmDialog = new CustomDialogBuilder(this).setTitle(R.string.confirm)
                    .setMessage(getString(R.string.stop_logging_confirm))
                    .setNegativeButton(getString(R.string.no), null).create();
        }
        // Set on each call rather than at creation, so the listener sees this call's
        // isBackPressed.
        stopSampleConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setupSavingIntervalAndCounterVisibility();
                cancelSaveLoggingAsync();

                if (isBackPressed) {
                    isRecordingToApp = false;
                    onBackPressed();
                }
            }
        });
        stopSampleConfirmDialog.show();
    }

    /**
     * Closes a pending stop confirmation when logging ends on its own, so the dialog does not stay
     * open over a finished sample.
     */
    private void cancelStopConfirmDialogIfIsShowing() {
        if (stopSampleConfirmDialog != null && stopSampleConfirmDialog.isShowing()) {
            stopSampleConfirmDialog.cancel();
        }
    }

    /**
     * Replaces any open warning with a fresh non-cancelable one that names the probe by alias and
     * serial; OK only closes it.
     */
    private void showProbeDisconnectedWarningDialog() {
        if (allProbesDisconnectedDialog != null && allProbesDisconnectedDialog.isShowing()) {
            allProbesDisconnectedDialog.cancel();
        }
        String message = String.format(getString(R.string.unable_to_communicate_with), "\n" + probeData.getDeviceAlias() + "-" + probeData.getSerialNumber()) + "\n\n" + getString(R.string.verify_connection);
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        allProbesDisconnectedDialog = builder.show();
    }

    /**
     * Creates the test, probe and measurement rows off the UI thread in that order, because each
     * step reads an id set by the one before. The UI step then sets up the countdown and the
     * sample writer and calls onSaveClicked to start the first recording.
     */
    private void setupLoggingDataAndStartLogging() {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                setupTest();
                setupProbe();
                populateMeasurements();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                txtTestIdName.setText(screenData.getTestName());
                // The sample writer needs currentMeasurements, which the background step fills.
                setupCountDownTimer();
                setupSampleWriter();
                setTestRelatedElementsEnabled(true);
                onSaveClicked();
            }
        };
    }

    /**
     * Creates a new user test flagged as a duct test with the screen's name and interval. It then
     * inserts a DuctTraverseTestLog with the duct type, orientation, wall thickness and inner
     * area, not yet completed.
     */
    private void setupTest() {
        TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(this);
        currentTest = testDatabaseAdapter.createByUserId(userId, true);
        currentTest.setIsDuctTest(true);
        currentTest.setSampleIntervalSeconds(screenData.getSampleIntervalSeconds());
        currentTest.setLoggingMode(1);
        currentTest.setName(screenData.getTestName());
        testDatabaseAdapter.update(currentTest);
        ductTraverseTestLog = new DuctTraverseTestLog();
        ductTraverseTestLog.setTestId(currentTest.getId());
        ductTraverseTestLog.setThickness(screenData.getThicknessInches());
        ductTraverseTestLog.setArea(ductAreaSquareInches);
        ductTraverseTestLog.setDuctType(screenData.getDuctType());
        ductTraverseTestLog.setDuctOrientation(screenData.getOrientation());
        ductTraverseTestLog.setCompleted(false);
        DuctTraverseTestLogDatabaseAdapter databaseAdapter = new DuctTraverseTestLogDatabaseAdapter(this);
        databaseAdapter.insert(ductTraverseTestLog);
    }

    /**
     * Stores a copy of the probe's identity, calibration dates, corrections, offsets and duct
     * configuration, linked to the current test.
     */
    private void setupProbe() {
        ProbeDatabaseAdapter probeAdapter = new ProbeDatabaseAdapter(this);
        currentProbe = new Probe();
        currentProbe.setTestId(currentTest.getId());
        currentProbe.setSerial(probeData.getSerialNumber());
        currentProbe.setModel(probeData.getModel());
        currentProbe.setHandleModel(probeData.getHandleModelNumber());
        currentProbe.setHandleSerial(probeData.getHandleSerialNumber());
        currentProbe.setAlias(probeData.getDeviceAlias());
        currentProbe.setTimeConstantSeconds(probeData.getTimeConst());
        currentProbe.setAirDensityType(probeData.getAirDensityType());
        currentProbe.setActualTemperatureFahrenheit(probeData.getUserTemperature());
        currentProbe.setPitotVelocityCorrection(probeData.getCorrection((byte) 10));
        currentProbe.setFlowCorrection(probeData.getCorrection((byte) 8));
        currentProbe.setPitotFlowCorrection(probeData.getCorrection((byte) 9));
        currentProbe.setTemperatureOffsetFahrenheit(probeData.getCorrection((byte) 2));
        currentProbe.setRelativeHumidityOffsetPercentage(probeData.getCorrection((byte) 3));
        currentProbe.setBarPressureOffsetInH2O(probeData.getCorrection((byte) 5));
        currentProbe.setDuctType(probeData.getDuctShape());
        currentProbe.setDuctRadiusInches(probeData.getDuctRadiusInches());
        currentProbe.setDuctWidthInches(probeData.getDuctWidthInches());
        currentProbe.setDuctHeightInches(probeData.getDuctHeightInches());
        currentProbe.setDuctAreaSquareInches(probeData.getDuctAreaSquareInches());
        currentProbe.setProbeTipCalibrationDateMillis(probeData.getProbeTipCalibrationDateMillis());
        currentProbe.setProbeHandleCalibrationDateMillis(probeData.getProbeHandleCalibrationDateMillis());
        probeAdapter.insert(currentProbe);
    }

    /**
     * Builds one Measurement per probe slot with its type and unit, skipping measurement code 8
     * for one probe model. setupProbe must run first, since each row points to currentProbe.
     */
    private void populateMeasurements() {
        currentMeasurements = new ArrayList<>();
        for (int i = 0; i < probeData.getMeasurementsLength(); i++) {
            byte measurementType = probeData.getUnit(i).getMeasurementCode();

            if (probeData.getModel().equals("AP800") && measurementType == 8) {
                continue;
            }

            Measurement measurement = new Measurement();
            measurement.setProbeId(currentProbe.getId());
            measurement.setMeasurementType(measurementType);
            int unitType = probeData.getUnitCodeByMeasurementCode(measurementType);
            measurement.setUnitType(unitType);
            currentMeasurements.add(measurement);
        }
    }

    /**
     * Each tick updates the duration label and, in manual mode, mirrors the remaining seconds on
     * the probe's display. When the countdown ends, the label shows zero.
     */
    private void setupCountDownTimer() {
        currentCountDownTimer = new CountDownTimerWithSeconds(loggingSetting.getSamplingIntervalSeconds()) {
            @Override
            public void onTick(int secondsUntilFinished) {
                Log.d(TAG, "onTick: " + LocaleFormatUtils.durationTimeFormatWithSeconds(secondsUntilFinished));
                String formattedDuration = LocaleFormatUtils.durationTimeFormatWithSeconds(secondsUntilFinished);
                txtDuration.setText(formattedDuration);
                if (loggingSetting.isManualMode()) {
                    sendDoDisplayCountdownCommand(secondsUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                txtDuration.setText(LocaleFormatUtils.durationTimeFormatWithSeconds(0));
            }
        };
    }

    /**
     * The writer is told how many measurements each sample holds, so this must follow
     * populateMeasurements.
     */
    private void setupSampleWriter() {
        sampleWriter = new SampleWriter(this, this, currentTest, loggingSetting, currentMeasurements.size());
    }

    /**
     * Shows the full interval on the probe, locks point navigation and starts the countdown. From
     * here on, onMeasurementsChanged collects readings.
     */
    private void startRecordingToApp() {
        sendDoDisplayCountdownCommand(loggingSetting.getSamplingIntervalSeconds());
        setRecordingEnabled(true);
        currentCountDownTimer.start();
    }

    /**
     * Queues a display countdown command for this probe on a background task. Besides seconds
     * left, this class also sends 0, -2 and -3 through it.
     */
    private void sendDoDisplayCountdownCommand(final int displayCountdownCommand) {
        new AutoAsyncTask(false) {
            @Override
            protected Void doInBackground(Void... params) {
                new QueueExecutor()
                        .addProbe(probeData)
                        .add(new DoDisplayCountDownCommand(displayCountdownCommand))
                        .runCommands(DuctTraverseActivity.this);
                return null;
            }
        };
    }

    /**
     * -2 is the value this class sends after a sample is stored.
     */
    private void showSavedOnProbe() {
        sendDoDisplayCountdownCommand(-2);
    }

    private void setRecordingEnabled(boolean enabled) {
        // The flag must be set before updateDuctView, which reads it.
        isRecordingToApp = enabled;

        updateDuctView();

        if (enabled) {
            btnSave.setImageResource(R.drawable.datalogging_stop);
        } else {
            btnSave.setImageResource(R.drawable.datalogging_save);
        }
    }

    /**
     * Navigation is allowed only when no recording runs and no sample waits for review. Disabled
     * arrows are drawn half transparent.
     */
    private void updateDuctView() {
        boolean enabled = !isRecordingToApp && !isInReportMode;

        getDuctView().setEnabled(enabled);

        imgDuctLeft.setEnabled(enabled);
        imgDuctRight.setEnabled(enabled);
        imgDuctUp.setEnabled(enabled);
        imgDuctDown.setEnabled(enabled);

        if (enabled) {
            imgDuctLeft.setAlpha(1f);
            imgDuctRight.setAlpha(1f);
            imgDuctUp.setAlpha(1f);
            imgDuctDown.setAlpha(1f);
        } else {
            imgDuctLeft.setAlpha(0.5f);
            imgDuctRight.setAlpha(0.5f);
            imgDuctUp.setAlpha(0.5f);
            imgDuctDown.setAlpha(0.5f);
        }
    }

    /**
     * Opens the comment editor with the test's current comment; the button is enabled only once a
     * test exists.
     */
    @OnClick(R.id.btn_add_comment)
    void onAddCommentClicked() {
        dismissAlert();
        LoggingUtils.showAddCommentDialog(this, currentTest.getComment(), getOnLimitedDialogListener());
    }

    /**
     * Saves the edited comment to the test in the background and reports success. Cancel does
     * nothing, and no input is rejected because checkForError returns null.
     */
    @NonNull
    private LimitedWordEntryDialog.OnLimitedDialogListener getOnLimitedDialogListener() {
        return new LimitedWordEntryDialog.OnLimitedDialogListener() {
            @Override
            public void onSave(final String input) {
                new AutoAsyncTask(true) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        TestDatabaseAdapter adapter = new TestDatabaseAdapter(DuctTraverseActivity.this);
                        currentTest.setComment(input);
                        adapter.update(currentTest);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        showSuccess(getString(R.string.success_update));
                    }
                };
            }

            @Override
            public void onCancel() {

            }

            @Override
            public LimitedWordDialogError checkForError(final String input) {
                return null;
            }
        };
    }

    /**
     * Shows the primary reading of a finished sample before it is stored. It finds the measurement
     * matching the probe's primary type, sets the duration to zero and writes the value into the
     * card. A zero countdown command is queued for every measurement checked, up to and including
     * that match.
     */
    @Override
    public void onViewBeforeSaveMeasurementsReady(final ProbeData probeData, List<Measurement> measurements) {
        for (final Measurement measurement : measurements) {
            sendDoDisplayCountdownCommand(0);
            if (measurement.getMeasurementType() == probeData.getPrimaryMeasurementUnit().getMeasurementCode()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtDuration.setText(LocaleFormatUtils.durationTimeFormatWithSeconds(0));
                        String formattedMeasurementValue = MeasurementUtils.getFormattedMeasurementString(measurement.getValue(), probeData.getPrimaryMeasurementUnit());
                        cardHolder.txtPrimaryMeasurement.setText(formattedMeasurementValue);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onSampleNumberChanged(int sampleNumber) {

    }

    /**
     * The first sample for a point goes into loggedPoints. A later sample for a point already
     * logged is held as sampleReplacement until it is stored or discarded.
     */
    @Override
    public void onSampleSaved(Sample sample) {
        if (!loggedPoints.containsKey(currentPoint)) {
            loggedPoints.put(currentPoint, sample);
        } else {
            sampleReplacement = sample;
        }
    }

    /**
     * Ends a recording. It closes any pending stop dialog, then either shows the sample for review
     * when view-before-save is set or stores it right away. The work is posted to the UI thread
     * because both paths touch views.
     */
    @Override
    public void onLoggingFinished() {
        Log.d(TAG, "Logging finished");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelStopConfirmDialogIfIsShowing();
                if (screenData.isViewBeforeSave()) {
                    setReportModeEnabled(true);
                } else {
                    saveDuctTraverseLogAsync();
                }
            }
        });
    }

    /**
     * Shows the full interval again, ready for the next recording.
     */
    private void resetDuration() {
        txtDuration.setText(LocaleFormatUtils.durationTimeFormatWithSeconds(loggingSetting.getSamplingIntervalSeconds()));
    }

    /**
     * Report mode hides save, comment and photo and fades in store and discard. Leaving it does
     * the reverse and fades comment and photo back in.
     */
    private void setReportModeEnabled(boolean enabled) {
        // Set before updateDuctView, which reads it.
        isInReportMode = enabled;

        updateDuctView();

        if (enabled) {
            btnSave.setVisibility(View.GONE);
            btnAddComment.setVisibility(View.GONE);
            btnAddPhoto.setVisibility(View.GONE);
            btnStore.setAlpha(0);
            btnDiscard.setAlpha(0);
            btnStore.setVisibility(View.VISIBLE);
            btnDiscard.setVisibility(View.VISIBLE);
            btnStore.animate().alpha(1).start();
            btnDiscard.animate().alpha(1).start();
        } else {
            btnStore.setVisibility(View.GONE);
            btnDiscard.setVisibility(View.GONE);
            btnAddComment.setAlpha(0);
            btnAddPhoto.setAlpha(0);
            btnSave.setVisibility(View.VISIBLE);
            btnAddComment.setVisibility(View.VISIBLE);
            btnAddPhoto.setVisibility(View.VISIBLE);
            btnAddComment.animate().alpha(1).start();
            btnAddPhoto.animate().alpha(1).start();
        }
    }

    /**
     * Stores the reviewed sample and is ignored outside report mode. Report mode is left first so
     * navigation unlocks.
     */
    @OnClick(R.id.btn_store)
    void onStoreClicked() {
        dismissAlert();
        if (isInReportMode) {
            setReportModeEnabled(false);
            saveDuctTraverseLogAsync();
        }
    }

    @OnClick(R.id.btn_discard)
    void onDiscardClicked() {
        dismissAlert();
        if (isInReportMode) {
            showConfirmForDiscardLoggedSample(false);
        }
    }

    /**
     * Asks whether to drop the reviewed sample. Yes deletes it, leaves report mode and clears
     * isRecordingToApp. When reached from back, it then calls onBackPressed again, which takes the
     * leave path.
     */
    private void showConfirmForDiscardLoggedSample(final boolean isBackPressed) {
        if (discardSampleConfirmDialog == null) {
            discardSampleConfirmDialog = new CustomDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(getString(R.string.discard_sample))
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
        }
        discardSampleConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setupSavingIntervalAndCounterVisibility();
                cancelSaveLoggingAsync();
                isRecordingToApp = false;
                setReportModeEnabled(false);

                if (isBackPressed) {
                    onBackPressed();
                }
            }
        });
        discardSampleConfirmDialog.show();
    }

    /**
     * Discards the current sample in the background. The UI step then tells the probe, stops the
     * countdown, resets the duration and unlocks recording.
     */
    private void cancelSaveLoggingAsync() {
        new AutoAsyncTask(true) {

            @Override
            protected Void doInBackground(Void... params) {
                // In manual mode, discarding deletes only the new sample: a re-measurement held in
                // sampleReplacement, or the first sample of a point not stored yet (which is then
                // unlogged again). A point's earlier stored sample is kept.
                SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(DuctTraverseActivity.this);
                if (sampleReplacement != null) {
                    sampleDatabaseAdapter.delete(sampleReplacement.getId());
                    sampleReplacement = null;
                } else if (loggingSetting.isManualMode() && loggedPoints.containsKey(currentPoint)
                        && !loggedMeasurement.containsKey(currentPoint)) {
                    sampleDatabaseAdapter.delete(loggedPoints.get(currentPoint).getId());
                    loggedPoints.remove(currentPoint);
                }

                // The next recording builds a new collector and takes a new start time.
                resetMeasurementCollector();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // -3 is the value this class sends when a sample is discarded.
                showDiscardedOnProbe();
                currentCountDownTimer.cancel();
                resetDuration();
                setRecordingEnabled(false);
            }
        };
    }

    private void showDiscardedOnProbe() {
        sendDoDisplayCountdownCommand(-3);
    }

    /**
     * Hides the duration label for intervals of one second or less. It is posted to the UI thread
     * so any callback can call it.
     */
    private void setupSavingIntervalAndCounterVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, a 1 s interval hides the label and a 5 s interval shows it.
                if (loggingSetting.getSamplingIntervalManualSeconds() <= 1) {
                    txtDuration.setVisibility(View.GONE);
                } else {
                    txtDuration.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the finished sample. The background step logs its insertion depth, applies a
     * re-measurement and works out the point's value and the test's average velocity and flow. The
     * UI step marks the point, moves the selection and shows the new average.
     */
    private void saveDuctTraverseLogAsync() {
        final DuctView ductView = getDuctView();

        new AutoAsyncTask(true) {
            private double averageFlow;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Cleared before the background work so readings that arrive meanwhile are not
                // collected.
                isRecordingToApp = false;
                resetMeasurementCollector();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(DuctTraverseActivity.this);
                // The test's current sample id keys both the duct sample log and the velocity
                // lookup below.
                int sampleId = sampleDatabaseAdapter.findCurrentSampleByTestId(currentTest.getId()).getId();

                saveDuctSampleToDb(sampleId);

                // For a re-measurement, the new sample takes the old one's number, the old row is
                // deleted and the map points to the new sample.
                if (sampleReplacement != null) {
                    Sample oldSample = loggedPoints.get(currentPoint);
                    sampleReplacement.setNumber(oldSample.getNumber());
                    sampleDatabaseAdapter.delete(oldSample.getId());
                    sampleDatabaseAdapter.update(sampleReplacement);
                    loggedPoints.put(currentPoint, sampleReplacement);
                }

                MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(DuctTraverseActivity.this);
                double currentPointVelocity = measurementDatabaseAdapter.findVelocityValueBySampleId(sampleId, probeData.getModel());
                // If the primary code is not one of those isPrimaryMeasurementVelocity accepts, a
                // point velocity v becomes flowCalculator.getFlow(v, ductAreaSquareInches);
                // otherwise v itself is kept.
                double flow = isPrimaryMeasurementVelocity() ? currentPointVelocity : flowCalculator.getFlow(currentPointVelocity, ductAreaSquareInches);

                // A copy of the point is used as the key, so later changes to currentPoint do not
                // affect the map.
                loggedMeasurement.put(new PointF(currentPoint.x, currentPoint.y), flow);
                // The average velocity over this probe's samples gives the test's average flow,
                // and both are written to the duct test log.
                double testAverageVelocity = measurementDatabaseAdapter.findAverageVelocityByProbeId(currentProbe.getId(), currentProbe.getProbeModel());
                averageFlow = flowCalculator.getFlow(testAverageVelocity, ductAreaSquareInches);
                updateAverageVelocityAndFlowToDb(testAverageVelocity, averageFlow);
                return null;
            }

            // True for primary measurement codes 1 and 10.
            private boolean isPrimaryMeasurementVelocity() {
                byte primaryMeasurementType = probeData.getPrimaryMeasurementUnit().getMeasurementCode();
                return primaryMeasurementType == 1 ||
                        primaryMeasurementType == 10;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Marks the recorded point as filled, then moves the selection to the next
                // unlogged point.
                saveAndFillLoggedPoint(ductView);
                handleAutoAdvancing(ductView);

                // Once every point is logged, the average flow box turns the complete colour.
                if (loggedPoints.size() == getDuctView().getPointsCount()) {
                    cardHolder.grpAverageFlow.setBackgroundColor(ContextCompat.getColor(DuctTraverseActivity.this, R.color.complete_duct_blue));
                }

                // Cleared here because the background step has already applied any replacement.
                sampleReplacement = null;

                setRecordingEnabled(false);
                currentCountDownTimer.cancel();
                showSuccess(getString(R.string.sample_saved));

                AlertUtils.vibrateAndSoundAlert(DuctTraverseActivity.this);

                showSavedOnProbe();
                updateAverageFlow(averageFlow);

                setTestRelatedElementsEnabled(true);
                resetDuration();
            }
        };
    }

    /**
     * Writes the insertion depth of the recorded point. Round ducts get the diameter index and its
     * depth; rectangular ducts get the horizontal depth from x and the vertical depth from y. Grid
     * coordinates are floats, so they are rounded to indexes.
     */
    private void saveDuctSampleToDb(int sampleId) {
        DuctTraverseSampleLog ductTraverseSampleLog = new DuctTraverseSampleLog();
        ductTraverseSampleLog.setSampleId(sampleId);

        if (screenData.getDuctType() == 2) {
            ductTraverseSampleLog.setDiameterIndex(Math.round(currentPoint.x));

            // The third diameter stores the depth from the opposite end, using the same mirror
            // index as the info bubble. With 6 depths, y = 0 stores depth[5] and y = 4 stores
            // depth[1].
            if (Math.round(currentPoint.x) == 2) {
                int index = Math.round(currentPoint.y);
                int size = screenData.getDiameterInsertions().length;
                index = size - index - 1;
                ductTraverseSampleLog.setDiameterInsertionDepth(screenData.getDiameterInsertions()[index]);
            } else {
                ductTraverseSampleLog.setDiameterInsertionDepth(screenData.getDiameterInsertions()[Math.round(currentPoint.y)]);
            }
        } else {
            ductTraverseSampleLog.setHorizontalInsertionDepth(screenData.getHorizontalInsertions()[Math.round(currentPoint.x)]);
            ductTraverseSampleLog.setVerticalInsertionDepth(screenData.getVerticalInsertions()[Math.round(currentPoint.y)]);
        }

        DuctTraverseSampleLogDatabaseAdapter ductSampleLogAdapter = new DuctTraverseSampleLogDatabaseAdapter(this);
        ductSampleLogAdapter.insert(ductTraverseSampleLog);
    }

    /**
     * Updates the in-memory test log and its row; it is called from the background step.
     */
    private void updateAverageVelocityAndFlowToDb(double averageVelocity, double averageFlow) {
        DuctTraverseTestLogDatabaseAdapter ductTestDataAdapter = new DuctTraverseTestLogDatabaseAdapter(this);
        ductTraverseTestLog.setAverageFlow(averageFlow);
        ductTraverseTestLog.setAverageVelocity(averageVelocity);
        ductTestDataAdapter.update(ductTraverseTestLog);
    }

    /**
     * Formats with the precision MeasurementUtils gives for measurement code 8 in the chosen flow
     * unit.
     */
    private void updateAverageFlow(double averageFlow) {
        String formattedAverageFlow = FloatUtils.formatNumberWithLocale(averageFlow, MeasurementUtils.getPrecision(8, flowUnit));
        cardHolder.txtAverageFlow.setText(formattedAverageFlow);
        cardHolder.txtAverageFlowUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(flowUnit, this));
    }

    /**
     * Makes the next recording build a new collector and take its start time from its first
     * reading.
     */
    private void resetMeasurementCollector() {
        measurementsCollector = null;
        startLoggingTimestampMillis = 0;
    }

    private void saveAndFillLoggedPoint(DuctView ductView) {
        // Only marks the point as filled in the view; loggedPoints was already updated in
        // onSampleSaved.
        ductView.setPointFilled(Math.round(currentPoint.x), Math.round(currentPoint.y));
    }

    /**
     * Moves the selection forward past logged points, wrapping from the last point to the first,
     * until it lands on an unlogged one. The loop ends because fewer points are logged than exist.
     * When every point is logged, it instead shows the current point's value in the bottom bubble.
     */
    private void handleAutoAdvancing(DuctView ductView) {
        if (loggedPoints.size() < ductView.getPointsCount()) {
            PointF selectedPointXY;
            do {
                // Example with 4 points, points 0 and 1 logged and 0 selected: step to 1, which is
                // still logged, then step to 2, which is not, and stop.
                if (loggedPoints.containsKey(ductView.getPointSelected())) {
                    selectedPointXY = ductView.getPointSelected();
                    ductView.setNextPointSelected();

                    PointF currentPointXY = ductView.getPointSelected();

                    // The selection did not move, so we reached the last point: wrap around to the first one
                    if (selectedPointXY.equals(currentPointXY)) {
                        ductView.setFirstPointSelected();
                        currentPoint = ductView.getPointSelected();

                        // Starts over from the first point; if that point is logged, the recursive
                        // call keeps advancing from there.
                        handleAutoAdvancing(ductView);
                        return;
                    }
                } else {
                    break;
                }
            } while (true);
        } else {
            // Every point is logged, so there is nowhere left to advance.
            Double value = loggedMeasurement.get(currentPoint);
            infoBubbleBottomHolder.txtFlowValue.setText(MeasurementUtils.getFormattedMeasurementString(value,
                    probeData.getPrimaryMeasurementUnit().getMeasurementCode(),
                    probeData.getPrimaryMeasurementUnit().getUnitCode()));
        }
    }

    /**
     * Hands the photo request to CameraManager; the button is enabled only once a test exists.
     */
    @OnClick(R.id.btn_add_photo)
    void onAddPhotoClicked() {
        dismissAlert();
        cameraManager.onAddPhotoClicked();
    }

    /**
     * Photo count for the current test, read from the database.
     */
    @Override
    public int getPhotosCount() {
        return LoggingUtils.getPhotosCountFromDb(this, currentTest);
    }

    @Override
    public boolean isEnoughStorage() {
        return StorageUtils.isEnoughStorage(this);
    }

    /**
     * Option 0 opens the gallery. Any other option opens the camera and keeps the target file in
     * CameraManager so onActivityResult can save it.
     */
    @Override
    public void showChooseCameraOptionsDialog() {
        CharSequence[] names = new CharSequence[]{getString(R.string.from_galerry), getString(R.string.from_camera)};
        new CustomDialogBuilder(this)
                .setTitle(getString(R.string.select_option))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if (pos == 0) {
                            LoggingUtils.openGalleryActivity(DuctTraverseActivity.this);
                        } else {
                            File file = LoggingUtils.openCameraActivityAndReturnPhotoFile(DuctTraverseActivity.this);
                            cameraManager.setCapturedPhotoFile(file);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Only successful results are handled. Request 2 saves the camera photo whose file was kept
     * earlier; request 1 resolves the gallery pick from the intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                cameraManager.saveCapturedPhoto();
            } else if (requestCode == 1) {
                getPhotoFromIntentAndSave(data);
            }
        }
    }

    /**
     * Resolves the picked file in the background, then saves it on the UI thread once
     * CameraManager holds it.
     */
    private void getPhotoFromIntentAndSave(final Intent data) {
        new AutoAsyncTask(false) {
            @Override
            protected Void doInBackground(Void... params) {
                File file = LoggingUtils.getFileFromGallery(DuctTraverseActivity.this, data);
                cameraManager.setCapturedPhotoFile(file);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                cameraManager.saveCapturedPhoto();
            }
        };
    }

    /**
     * Copies the photo to disk and records its absolute path on the current test.
     */
    @Override
    public void savePhoto(File capturedPhotoFile) {
        LoggingUtils.savePhotoToDisk(this, capturedPhotoFile);
        LoggingUtils.savePhotoPathToDb(this, currentTest, capturedPhotoFile.getAbsolutePath());
    }

    /**
     * Enables or disables the logging area and the comment and photo buttons together.
     */
    @Override
    public void screenEnabled(boolean enabled) {
        grpLoggingContainer.setEnabled(enabled);
        btnAddComment.setEnabled(enabled);
        btnAddPhoto.setEnabled(enabled);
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
     * All alerts appear inside the card container.
     */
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

    /**
     * Tapping the point already selected toggles its bubble. Tapping a new point shows the bubble
     * on the side given by pointPosition (1 means bottom), hides the other bubble and fills it for
     * that point.
     */
    DuctView.OnPointSelectedListener ductListener = new DuctView.OnPointSelectedListener() {
        @Override
        public void onPointSelected(int x, int y, int pointPosition) {
            if (currentlySelectedPoint != null && currentlySelectedPoint.equals(new PointF(x, y))) {
                if (pointPosition == 1) {
                    grpInfoBubbleBottom.setVisibility(grpInfoBubbleBottom.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                } else {
                    grpInfoBubbleTop.setVisibility(grpInfoBubbleTop.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            } else {
                currentlySelectedPoint = new PointF(x, y);

                if (pointPosition == 1) {
                    grpInfoBubbleBottom.setVisibility(View.VISIBLE);
                    grpInfoBubbleTop.setVisibility(View.GONE);
                    setInfoBubble(x, y, infoBubbleBottomHolder);
                } else {
                    grpInfoBubbleTop.setVisibility(View.VISIBLE);
                    grpInfoBubbleBottom.setVisibility(View.GONE);
                    setInfoBubble(x, y, infoBubbleTopHolder);
                }
            }
        }

        // Dragging hides both bubbles.
        @Override
        public void onDragStarted() {
            grpInfoBubbleBottom.setVisibility(View.GONE);
            grpInfoBubbleTop.setVisibility(View.GONE);
        }
    };


    /**
     * Tapping a bubble hides it.
     */
    View.OnClickListener infoBubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setVisibility(View.GONE);
        }
    };

    /**
     * Reacts only to events from this screen's probe serial. Most handlers also skip events while
     * isDisconnected, and view changes are posted to the UI thread.
     */
    ProbeController.ProbeUpdateListener probeListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeConnected(ProbeData probe) {
            if (probe.getSerialNumber().equals(screenData.getProbeSerial())) {
                // Refreshes the probe data from ProbeHolder after a reconnect.
                probeData = ProbeHolder.getProbeDataBySerial(screenData.getProbeSerial());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAlert();
                        probeCardEnabled(true);
                    }
                });
                isDisconnected = false;
            }
        }

        @Override
        public void onProbeFailed(final ProbeData probe) {
            if (probe.getSerialNumber().equals(screenData.getProbeSerial())) {
                // Marks the probe as lost, greys the card, drops its timestamp and starts
                // reconnecting. If a recording is running, it discards that recording and shows
                // the warning.
                isDisconnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        probeCardEnabled(false);
                        timeStampSynchronizer.removeTimeStamp(probe);
                        if (connectionHelper != null) {
                            connectionHelper.autoConnect();
                        }

                        if (isRecordingToApp) {
                            cancelSaveLoggingAsync();
                            showProbeDisconnectedWarningDialog();
                        }
                    }
                });
            }
        }

        @Override
        public void onDataChanged(final ProbeData probe) {
            // Refreshes the name, serial, battery, correction or offset, and duct size on the
            // card.
            if (probe.getSerialNumber().equals(screenData.getProbeSerial()) && !isDisconnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardHolder.txtDeviceName.setText(probe.getDeviceAlias());
                        cardHolder.txtDeviceSerial.setText(probe.getSerialNumber());
                        populateBattery();

                        // Reads the unit from the activity's probeData field, not from the probe
                        // argument.
                        ProbeMeasurementUnit unit = probeData.getUnit(probeData.getPrimaryMeasurementPosition());
                        if (unit != null) {
                            populateCorrectionOrOffsetInView(probeData, unit, cardHolder.txtCorrectionOffset);
                        }

                        populateDuctShape();
                    }
                });
            }
        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {
        }

        @Override
        public void onMeasurementsChanged(final ProbeData probe) {
            if (probe.getSerialNumber().equals(screenData.getProbeSerial()) && !isDisconnected) {
                // Readings are ignored during review. Otherwise the card shows them, and while
                // recording with measurements set up they are collected, with the first reading's
                // time as the recording start.
                long receivedTimestampMillis = timeStampSynchronizer.getTimeStampMillisByProbe(probe);

                if (!isInReportMode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populatePrimaryValues();
                        }
                    });

                    if (isRecordingToApp && currentMeasurements != null) {
                        Log.d(TAG, "onMeasurementsChanged: receivedTimestampMillis = " + receivedTimestampMillis);
                        // For example, readings received at 1000 and 2000 ms give a start of 1000,
                        // and both go to the collector.
                        if (startLoggingTimestampMillis == 0) {
                            startLoggingTimestampMillis = receivedTimestampMillis;
                        }
                        collectMeasurements(probe, receivedTimestampMillis);
                    }
                }
            }
        }

        // Short press of the probe's save button: in manual report mode it stores the reviewed
        // sample; otherwise it starts a recording when none runs. Presses during a recording do
        // nothing.
        @Override
        public void onSaveButtonShortClicked(final ProbeData probe) {
            if (probe.getSerialNumber().equals(screenData.getProbeSerial()) && !isDisconnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loggingSetting.isManualMode() && isInReportMode) {
                            onStoreClicked();
                            showSavedOnProbe();
                        } else if (!isRecordingToApp) {
                            onSaveClicked();
                        }
                    }
                });
            }
        }

        // Long press: in manual report mode it discards the reviewed sample; otherwise it acts
        // like a short press when no recording runs.
        @Override
        public void onSaveButtonLongClicked(final ProbeData probe) {
            if (probe.getSerialNumber().equals(screenData.getProbeSerial()) && !isDisconnected) {
                Log.d(TAG, "onSaveButtonLongClicked: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loggingSetting.isManualMode() && isInReportMode) {
                            setupSavingIntervalAndCounterVisibility();
                            cancelSaveLoggingAsync();
                            setReportModeEnabled(false);
                            showDiscardedOnProbe();
                        } else if (!isRecordingToApp) {
                            onSaveClicked();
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
     * Unregisters the probe listener, clears timestamps and stops scanning. The null checks cover
     * a screen that finished in initFields before those were created.
     */
    @Override
    protected void onDestroy() {
        probeController.removeLoggingListener(probeListener);
        if (timeStampSynchronizer != null) {
            timeStampSynchronizer.clearTimeStamps();
        }
        if (connectionHelper != null) {
            connectionHelper.stopScan();
        }
        super.onDestroy();
    }

    /**
     * Metric unless the preferred units contain code 15. For example, {1, 15} gives false and {2,
     * 16} gives true.
     */
    private boolean isMetricUnit() {
        int[] preferredUoM = UserPrefs.getPreferredUoM(this);

        for (int i : preferredUoM) {
            if (i == 15) {
                return false;
            }
        }
        return true;
    }

    /**
     * View references inside the probe card, bound with ButterKnife to the card view passed in.
     */
    public class CardHolder {
        @Bind(R.id.txt_duct_size) TextView txtDuctSize;
        @Bind(R.id.txt_device_name) TextView txtDeviceName;
        @Bind(R.id.txt_device_serial) TextView txtDeviceSerial;
        @Bind(R.id.img_primary_collapsed) ImageView imgPrimary;
        @Bind(R.id.img_battery_collapsed) ImageView imgBattery;
        @Bind(R.id.img_duct_size) ImageView imgDuctShape;
        @Bind(R.id.txt_primary_measure_collapsed) TextView txtPrimaryMeasurement;
        @Bind(R.id.txt_primary_measure_unit_collapsed) TextView txtPrimaryUnit;
        @Bind(R.id.txt_correction_offset_collapsed) TextView txtCorrectionOffset;
        @Bind(R.id.grp_avg_flow) ViewGroup grpAverageFlow;
        @Bind(R.id.txt_avg_flow_title) TextView txtAverageFlowTitle;
        @Bind(R.id.txt_avg_flow_unit) TextView txtAverageFlowUnit;
        @Bind(R.id.txt_avg_flow) TextView txtAverageFlow;

        public CardHolder(ViewGroup cardView) {
            ButterKnife.bind(this, cardView);
        }
    }

    /**
     * View references inside one info bubble; one instance exists for the top bubble and one for
     * the bottom.
     */
    public class InfoBubbleHolder {
        @Bind(R.id.txt_flow_value) TextView txtFlowValue;
        @Bind(R.id.txt_flow_unit) TextView txtFlowUnit;
        @Bind(R.id.txt_insertion_top) TextView txtInsertionTop;
        @Bind(R.id.txt_insertion_bottom) TextView txtInsertionBottom;
        @Bind(R.id.img_duct_depth_top) ImageView imgDuctDepthTop;
        @Bind(R.id.img_duct_depth_bottom) ImageView imgDuctDepthBottom;

        public InfoBubbleHolder(ViewGroup infoBubbleView) {
            ButterKnife.bind(this, infoBubbleView);
        }
    }
}
