/*
 * Shows and edits the settings of one connected probe. initFields resolves the probe from the
 * "probeData" argument through ProbeHolder, and initViews fills the labels from it; when the
 * primary measurement is unknown, a background database lookup fills that label instead. onClick
 * either forwards a row to the hosting activity's Listener or handles probe name, time constant,
 * battery refresh, SD card and calibration certificate itself. Edits change the probe object and
 * are then written out through ProbeController. While the fragment is resumed, probeListener
 * replaces the probe on data changes and finishes the activity when the probe fails.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import java.util.List;

public class ProbeSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bounds for the time constant in seconds, 1 to 30. They are given to the picker and checked
     * again when the user saves.
     */
    private static final int TIME_CONSTANT_SECONDS_MIN = 1;
    private static final int TIME_CONSTANT_SECONDS_MAX = 30;
    /**
     * Maximum alias length passed to the name entry dialog; the trim in onSave can only shorten
     * the result.
     */
    private static final int ALIAS_LENGTH_MAX = 10;

    public static final String TAG = "ProbeSettingsFragment";

    @Bind(R.id.grp_primary_measurement)
    ViewGroup grpPrimaryMeasurement;
    @Bind(R.id.txt_primary_measurement_value)
    TextView txtPrimaryMeasurementValue;

    /**
     * Declared as a plain View because only its click is used.
     */
    @Bind(R.id.txt_display_and_logging_setup)
    View txtDisplayAndLoggingSetup;

    @Bind(R.id.divider_k_factor)
    View dividerKFactor;
    @Bind(R.id.txt_k_factor)
    TextView txtKFactor;

    @Bind(R.id.divider_duct_flow)
    View dividerDuctFlow;
    @Bind(R.id.txt_duct_setup)
    TextView txtDuctSetup;

    @Bind(R.id.txt_correction_and_offset)
    TextView txtCorrectionAndOffset;

    @Bind(R.id.grp_sd_card)
    ViewGroup grpSdCard;
    /**
     * Holds the main SD card status line; updateSDCardStatus sets it to one of four messages.
     */
    @Bind(R.id.txt_sd_card_status)
    TextView txtSdCardInserted;
    @Bind(R.id.txt_sd_card_details)
    TextView txtSdCardDetails;
    @Bind(R.id.img_sd_card)
    ImageView imgSdCard;

    @Bind(R.id.grp_probe_name)
    ViewGroup grpProbeName;
    @Bind(R.id.txt_probe_name_value)
    TextView txtProbeNameValue;

    @Bind(R.id.grp_battery_level)
    ViewGroup grpBatteryLevel;
    @Bind(R.id.txt_battery_level_value)
    TextView txtBatteryLevelValue;

    @Bind(R.id.grp_time_constant)
    ViewGroup grpTimeConstant;
    @Bind(R.id.txt_time_constant_value)
    TextView txtTimeConstantValue;

    @Bind(R.id.grp_lcd_scrolling)
    ViewGroup grpLcdScrolling;

    @Bind(R.id.grp_lcd_sleep_time)
    ViewGroup grpLcdSleepTime;
    @Bind(R.id.txt_lcd_sleep_time_value)
    TextView txtLcdSleepTimeValue;

    @Bind(R.id.grp_auto_shut_off_time)
    ViewGroup grpAutoShutOffTime;
    @Bind(R.id.txt_auto_shut_off_time_value)
    TextView txtAutoShutOffTimeValue;

    @Bind(R.id.grp_certificate)
    ViewGroup grpCertificate;
    @Bind(R.id.txt_certificate)
    TextView txtCertificate;

    /**
     * Obtained in initFields; writes the time constant and alias to the probe, and registers
     * probeListener.
     */
    private ProbeController probeController;

    /**
     * Looked up in ProbeHolder by device address rather than taken from the parceled argument
     * itself. It can be null, and onDataChanged may replace it with a newer object.
     */
    private ProbeData probe;
    /**
     * Stays null when the host activity does not implement Listener. The forwarding cases in
     * onClick call it without a check, so the host is expected to implement the interface.
     */
    private Listener fragmentListener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements Listener is kept; any other activity leaves fragmentListener
        // null.
        if (activity instanceof Listener) {
            fragmentListener = (Listener) activity;
        }
    }

    /**
     * Layout whose ids the view binder looks up.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.fragment_probe_settings;
    }

    /**
     * If there are no arguments, or no "probeData" key, probe stays null and the activity keeps
     * running. If the key holds null, the activity is finished instead.
     */
    @Override
    protected void initFields() {
        super.initFields();
        probeController = ProbeController.getInstance(getActivity());


        if (getArguments() != null && getArguments().containsKey("probeData")) {
            ProbeData probeData = getArguments().getParcelable("probeData");
            if (probeData != null) {
                // ProbeHolder may have no probe for this address, in which case probe stays null
                // and initViews fills nothing.
                probe = ProbeHolder.getProbe(probeData.getDeviceAddress());
            } else {
                getActivity().finish();
            }
        }
    }


    /**
     * Returns before touching any label when the probe is missing or disconnected, so the layout
     * keeps its default texts. Otherwise it fills each row from the probe's current values.
     */
    @Override
    protected void initViews() {

        if (probe == null || !probe.getIsConnected()) {
            return;
        }
        // Auto shut-off and LCD sleep labels follow the same rule: a formatted duration when the
        // feature is on, otherwise the "off" string.
        boolean isAutoOffEnabled = probe.hasAutoOff();
        if (isAutoOffEnabled) {
            updateTime(txtAutoShutOffTimeValue, probe.getAutoOffTime());
        } else {
            txtAutoShutOffTimeValue.setText(R.string.off);
        }

        boolean isSleepEnabled = probe.isSleepEnabled();
        if (isSleepEnabled) {
            updateTime(txtLcdSleepTimeValue, probe.getLcdSleepTime());
        } else {
            txtLcdSleepTimeValue.setText(R.string.off);
        }

        txtProbeNameValue.setText(probe.getDeviceAlias());
        // Time constant
        int timeConstant = probe.getTimeConst();
        txtTimeConstantValue.setText(LocaleFormatUtils.formatTimeAsDuration(timeConstant));
        // Battery level
        updateBatteryLevel();
        // Primary measurement; -1 means unknown, so it is read from the database
        int probePrimaryMeasurement = MeasurementTypes.getPrimaryMeasurementType(probe);
        // -1 marks an unknown primary measurement. The label is then filled later by
        // loadPrimaryMeasurementFromDb instead of here.
        if (probePrimaryMeasurement == -1) {
            loadPrimaryMeasurementFromDb();
        } else {
            txtPrimaryMeasurementValue.setText(MeasurementUtils.getMeasurementTypeName(
                    probe.getPrimaryMeasurementUnit().getMeasurementCode(), getContext(), probe.getModel()));
        }

        updateSDCardStatus();

        // Flow settings, KFactor, duct setup
        setVisibilityToDuctSetupKFactor();

        // Certificate greyed out without calibration on demand
        boolean calibrationOnDemand = UserPrefs.getActiveLicense(getContext()).getCalibrationDataOnDemand();
        // The certificate row is only greyed, not disabled; onClick checks the license again and
        // shows an error instead of sending a request.
        if (!calibrationOnDemand) {
            txtCertificate.setTextColor(getResources().getColor(R.color.grey_b3));
        }
    }

    private void enableDuctSetup(boolean enable) {
        txtDuctSetup.setEnabled(enable);
        if (enable) {
            txtDuctSetup.setAlpha(1.0f);
        } else {
            txtDuctSetup.setAlpha(0.5f);
        }
    }

    /**
     * A reading of 0 is shown as unavailable. Any other value goes through percent_format, so 57
     * is formatted with 57. Called from initViews, from the battery row click and from
     * onDataChanged.
     */
    private void updateBatteryLevel() {
        int battery = probe.getBatteryLevel();
        if (battery == 0) {
            txtBatteryLevelValue.setText(getString(R.string.unavailable));
        } else {
            txtBatteryLevelValue.setText(String.format(getString(R.string.percent_format), battery));
        }
    }

    /**
     * Picks one of four states in order of priority: a corrupted card wins over stored data,
     * stored data wins over an empty card, and with no card both the image and the details are
     * hidden. Called from initViews, the SD row click and onDataChanged.
     */
    private void updateSDCardStatus() {
        if (probe.hasSdCard()) {
            imgSdCard.setVisibility(View.VISIBLE);
            if (probe.getSdCardCorrupted()) {
                txtSdCardDetails.setVisibility(View.VISIBLE);
                txtSdCardInserted.setText(getString(R.string.sd_card_corrupted));
                txtSdCardDetails.setText(getString(R.string.sd_card_corrupted_info));
                imgSdCard.setImageResource(R.drawable.sdcard_formatting);
            } else if (probe.hasDataOnSdCard()) {
                txtSdCardDetails.setVisibility(View.VISIBLE);
                txtSdCardDetails.setText(getString(R.string.sd_card_instructions_1));
                txtSdCardInserted.setText(getString(R.string.sd_card_full));
                imgSdCard.setImageResource(R.drawable.sdcard_full);
            } else {
                txtSdCardDetails.setVisibility(View.GONE);
                txtSdCardInserted.setText(getString(R.string.sd_card_empty));
                imgSdCard.setImageResource(R.drawable.sdcard_found);
            }
        } else {
            txtSdCardDetails.setVisibility(View.GONE);
            imgSdCard.setVisibility(View.GONE);
            txtSdCardInserted.setText(getString(R.string.no_sd_card));
        }
    }

    /**
     * The background step reads the stored primary measurement code by serial number and turns it
     * into a position for this model on the probe. onPostExecute then sets the label from the
     * probe's primary measurement unit.
     */
    private void loadPrimaryMeasurementFromDb(){
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected Void doInBackground(Void... params) {
                ConnectedProbeConfigDatabaseAdapter adapter =
                        new ConnectedProbeConfigDatabaseAdapter(getContext());
                Integer primaryMeasurement =
                        adapter.findPrimaryMeasurementBySerial(probe.getSerialNumber());
                // No stored value is treated as measurement code 0.
                if (primaryMeasurement == null) {
                    primaryMeasurement = 0;
                }
                // byteValue keeps only the low 8 bits, so a stored 300 would become 44 before the
                // model lookup.
                probe.setPrimaryMeasurementPosition(ProbeMeasurementUnit.getMeasurementTypePositionByModel(
                                primaryMeasurement.byteValue(), probe.getModel()));

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                txtPrimaryMeasurementValue.setText(
                        MeasurementUtils.getMeasurementTypeName(probe.getPrimaryMeasurementUnit().getMeasurementCode(),
                                getContext(), probe.getModel()));
            }
        };
    }

    /**
     * Chooses the flow rows by exact model string: AP800 shows duct setup, titled as pitot flow
     * setup, plus K-factor. The four VT variants show duct setup only. Every other model hides
     * both rows and their dividers. A null model would make the string switch throw a
     * NullPointerException.
     */
    private void setVisibilityToDuctSetupKFactor(){
        String probeModel = probe.getModel();
        switch (probeModel){
            case "AP800":
                dividerDuctFlow.setVisibility(View.VISIBLE);
                txtDuctSetup.setVisibility(View.VISIBLE);
                txtDuctSetup.setText(R.string.pitot_flow_setup);
                dividerKFactor.setVisibility(View.VISIBLE);
                txtKFactor.setVisibility(View.VISIBLE);
                break;
            case "VT-S":
            case "VT-A":
            case "VTH-S":
            case "VTH-A":
                dividerDuctFlow.setVisibility(View.VISIBLE);
                txtDuctSetup.setVisibility(View.VISIBLE);
                txtDuctSetup.setText(getString(R.string.duct_setup));
                dividerKFactor.setVisibility(View.GONE);
                txtKFactor.setVisibility(View.GONE);
                break;
            default:
                dividerDuctFlow.setVisibility(View.GONE);
                txtDuctSetup.setVisibility(View.GONE);
                dividerKFactor.setVisibility(View.GONE);
                txtKFactor.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Every row routes to this fragment's onClick, so each id registered here needs a case there.
     * The battery row is clickable only to refresh its value.
     */
    @Override
    protected void initListeners() {
        grpPrimaryMeasurement.setOnClickListener(this);
        txtDisplayAndLoggingSetup.setOnClickListener(this);

        txtDuctSetup.setOnClickListener(this);

        grpSdCard.setOnClickListener(this);

        grpProbeName.setOnClickListener(this);
        grpBatteryLevel.setOnClickListener(this);
        grpTimeConstant.setOnClickListener(this);
        grpLcdScrolling.setOnClickListener(this);
        grpLcdSleepTime.setOnClickListener(this);
        grpAutoShutOffTime.setOnClickListener(this);

        txtKFactor.setOnClickListener(this);
        txtCorrectionAndOffset.setOnClickListener(this);

        grpCertificate.setOnClickListener(this);

    }

    /**
     * Any shown alert is cleared first. If ProbeHolder no longer holds the probe, the activity is
     * finished before any row is handled.
     */
    @Override
    public void onClick(View v) {
        dismissAlert();
        if (!ProbeHolder.hasProbe(probe)) {
            getActivity().finish();
            return;
        }
        switch (v.getId()) {
            case R.id.grp_primary_measurement:
                fragmentListener.onPrimaryMeasurementClicked();
                break;
            case R.id.txt_display_and_logging_setup:
                fragmentListener.onDisplayAndLoggingSetupClicked();
                break;
            case R.id.txt_duct_setup:
                fragmentListener.onDuctSetupClicked();
                break;
            case R.id.txt_k_factor:
                fragmentListener.onKFactorClicked();
                break;
            case R.id.txt_correction_and_offset:
                fragmentListener.onCorrectionAndOffsetClicked();
                break;
            case R.id.grp_sd_card:
                // Refreshes the SD labels before checking, so the screen matches the state used
                // for the decision. Only a card that is not corrupted and holds data opens the SD
                // screen.
                updateSDCardStatus();
                if (!probe.getSdCardCorrupted() && probe.hasDataOnSdCard()) {
                    fragmentListener.onSDCardClicked();
                }
                break;
            case R.id.grp_probe_name:
                onProbeName();
                break;
            case R.id.grp_battery_level:
                updateBatteryLevel();
                break;
            case R.id.grp_time_constant:
                onTimeConstant();
                break;
            case R.id.grp_lcd_scrolling:
                fragmentListener.onLcdScrollingClicked();
                break;
            case R.id.grp_lcd_sleep_time:
                fragmentListener.onLcdSleepTimeClicked();
                break;
            case R.id.grp_auto_shut_off_time:
                fragmentListener.onAutoShutOffTimeClicked();
                break;
            case R.id.grp_certificate:
                // The license is read again at click time, so a change since initViews takes
                // effect here.
                boolean calibrationOnDemand = UserPrefs.getActiveLicense(getContext()).getCalibrationDataOnDemand();
                if (calibrationOnDemand) {
                    requestCalibrationCertificate();
                } else {
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                }
                break;
        }
    }

    /**
     * A null active network counts as offline, and a connecting network counts as connected. Only
     * a connected device sees the confirmation dialog.
     */
    private void requestCalibrationCertificate() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            showCalibrationConfirmationDialog();
        } else {
            AlertUtils.showErrorDialog(getContext(), getString(R.string.connect_to_the_internet));
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so the user must choose yes or no;
     * only yes sends the request.
     */
    private void showCalibrationConfirmationDialog() {
        new CustomDialogBuilder(getContext())
                .setTitle(null)
                .setMessage(getString(R.string.confirmation_calibration_certificate))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCalibrationRequest();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .show();
        getActivity().getWindow().getDecorView();
    }

    /**
     * Sends the logged-in user's email, the handle serial, the probe serial and the language code.
     * The language code is parsed from a string resource, so a non-numeric value there would throw
     * a NumberFormatException. The server's error text is not shown; a fixed message is shown
     * instead.
     */
    private void sendCalibrationRequest() {
        Wrapper.getInstance(getContext())
                .requestCalibrationCertificate(UserPrefs.getLoggedInUser(getContext()).getEmail(),
                        probe.getHandleSerialNumber(), probe.getSerialNumber(),
                        Integer.parseInt(getString(R.string.language_code)),
                        new Callback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                AlertUtils.showSuccessDialog(getContext(),
                                        getString(R.string.success_calibration_certificate));
                            }

                            @Override
                            public void onError(String error) {
                                AlertUtils.showErrorDialog(getContext(),
                                        getString(R.string.error_calibration_certificate));
                            }
                        });
    }

    /**
     * Splits the stored seconds into minutes and seconds for the picker: 75 becomes 1 minute 15
     * seconds, and 12 becomes 0 and 12. Nothing opens if the probe is gone or disconnected.
     */
    private void onTimeConstant(){
        if (probe != null && probe.getIsConnected()) {
            int timeConst = probe.getTimeConst();
            final DurationPickerDialog durationPickerDialog =
                    new DurationPickerDialog(getContext(), 0, timeConst / 60, timeConst % 60, true, true);

            durationPickerSetup(durationPickerDialog);
            durationPickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                        durationPickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(R.color.primary));
                        durationPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.primary));
                }
            });
            durationPickerDialog.show();
        }
    }

    /**
     * Minutes are capped at 0, so only 1 to 30 seconds can be picked. On save the total is
     * recomputed as minutes × 60 + seconds and checked again. For example, 0 minutes 0 seconds
     * gives 0, which shows the restriction error and writes nothing. A valid value is set on the
     * probe before the configuration is written, so the write carries the new value.
     */
    private void durationPickerSetup(final DurationPickerDialog durationPickerDialog){
        durationPickerDialog.setTitle(R.string.time_constant);
        durationPickerDialog.setMaxSeconds(TIME_CONSTANT_SECONDS_MAX);
        durationPickerDialog.setMinSeconds(TIME_CONSTANT_SECONDS_MIN);
        durationPickerDialog.setMaxMinutes(0);

        durationPickerDialog.setButton(Dialog.BUTTON_POSITIVE,
                getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int timeConstant = durationPickerDialog.getCurrentMinutes() * 60
                                + durationPickerDialog.getCurrentSeconds();
                        if (timeConstant >= TIME_CONSTANT_SECONDS_MIN && timeConstant <= TIME_CONSTANT_SECONDS_MAX) {
                            probe.setTimeConstSeconds(timeConstant);
                            // The label is filled from the probe's stored value, not from the
                            // picker, so it shows whatever setTimeConstSeconds kept.
                            updateTime(txtTimeConstantValue, probe.getTimeConst());
                            probeController.writeProbeConfiguration(probe);
                        } else {
                            showError(getString(R.string.time_constant_restriction));
                        }
                    }
                });
        // Cancel does nothing beyond the dialog's normal dismissal.
        durationPickerDialog.setButton(Dialog.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }


    /**
     * Opens the name entry dialog with the current alias, the length limit and a set of blocked
     * symbols. onSave trims the input, stores it on the probe, shows the probe's alias and writes
     * that alias to the device, in that order. checkForError returns null for every input, and
     * onCancel leaves the alias unchanged.
     */
    private void onProbeName(){
        if (probe != null && probe.getIsConnected()) {
            AlertDialog alertDialog = new LimitedWordEntryDialog(getContext(), getString(R.string.save), true,
                    getString(R.string.edit_probe_name), getString(R.string.probe_name), probe.getDeviceAlias(),
                    getString(R.string.warning_probe_name_dialog), ALIAS_LENGTH_MAX,
                    new char[]{'#', '$', '%', '&', '*', '+', '<', '=', '>', '@', '^', '_', '|', '~'},
                    new LimitedWordEntryDialog.UseErrorCheckDelegate(1),
                    new LimitedWordEntryDialog.UseEnglishLettersRestriction(0),
                    new LimitedWordEntryDialog.OnLimitedDialogListener() {
                        @Override
                        public void onSave(String input) {
                            input = input.trim();
                            probe.setDeviceAlias(input);
                            txtProbeNameValue.setText(probe.getDeviceAlias());
                            probeController.writeDeviceAlias(probe, probe.getDeviceAlias());
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public LimitedWordDialogError checkForError(String input) {
                            return null;
                        }
                    });

            alertDialog.show();
        }
    }


    /**
     * Shared formatter for the time labels, using the same duration format as the time constant
     * set in initViews.
     */
    private void updateTime(TextView textView, int seconds) {
        textView.setText(LocaleFormatUtils.formatTimeAsDuration(seconds));
    }

    /**
     * Registered in onResume and removed in onPause, so callbacks reach this fragment only while
     * it is resumed. Of its callbacks, only onProbeFailed and onDataChanged act.
     */
    ProbeController.ProbeUpdateListener probeListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeConnected(ProbeData probe) {

        }

        @Override
        public void onProbeFailed(ProbeData failedProbe) {
            // Probes are matched by serial number; a failure of any other probe is ignored.
            if (failedProbe.getSerialNumber().equals(probe.getSerialNumber())) {
                getActivity().finish();
            }
        }

        @Override
        public void onDataChanged(final ProbeData probe) {
            // The parameter shadows the field, so the field is reached through
            // ProbeSettingsFragment.this. After the swap, later edits and writes use the new
            // object.
            if (probe.getSerialNumber().equals(ProbeSettingsFragment.this.probe.getSerialNumber())) {
                ProbeSettingsFragment.this.probe = probe;
                // The refresh is posted to the UI thread because views may only be changed there.
                // Only the battery and SD labels are refreshed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBatteryLevel();
                        updateSDCardStatus();
                    }
                });

            }
        }

        @Override
        public void onMeasurementsChanged(ProbeData probe) {

        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {

        }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {

        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {

        }

        @Override
        public void onLogsAvailable(ProbeData probe, List<String> measures) {

        }
    };


    @Override
    public void onResume() {
        super.onResume();
        probeController.addListener(probeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        probeController.removeListener(probeListener);
    }

    /**
     * Implemented by the host activity to open the screens for rows this fragment does not handle
     * itself.
     */
    public interface Listener {
        void onPrimaryMeasurementClicked();

        void onDisplayAndLoggingSetupClicked();

        void onKFactorClicked();

        void onDuctSetupClicked();

        void onCorrectionAndOffsetClicked();

        void onSDCardClicked();

        void onLcdScrollingClicked();

        void onLcdSleepTimeClicked();

        void onAutoShutOffTimeClicked();
    }
}
