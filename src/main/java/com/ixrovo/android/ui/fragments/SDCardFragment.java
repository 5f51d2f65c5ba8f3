/*
 * Downloads a probe's SD card log through ProbeController, shows progress in a non-cancelable
 * dialog, then parses and inserts the bytes with LogFileParser, and can also delete the card's
 * data. Until the probe reports the download size, a daemon Timer soft-cancels and restarts the
 * download every two seconds. The timer field is read and replaced by the UI thread, timer threads
 * and listener callbacks, and replacing it is what ends the restarts. A partial wake lock is taken
 * when a download starts and released on success, error, cancellation callbacks and destroy. A
 * non-null parser marks the import phase.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.utils.xml.LogFileParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SDCardFragment extends BaseFragment implements LogFileParser.ParserListener {

    public static final String EXTRA_PROBE_DATA = "probeData";

    public static final String TAG_SD_CARD_WAKE_LOCK = "SDCardWakeLock";

    /**
     * The string contains itself, so this constant is false and writeDataForDebug writes no file.
     */
    public static final boolean DUMP_XML_TO_FILESYSTEM = !"finalUser".contains("finalUser");

    public static final String TAG = "SDCardFragment";

    /** Delay before the download is restarted while its size is still unknown (in milliseconds). */
    public static final int RETRY_DOWNLOAD_DELAY_MILLIS = 2000;

    /** Determines how fine progress updates to the progress bar are. */
    public static final int PROGRESS_BAR_PRECISION = 1000; // range: 0 .. PROGRESS_BAR_PRECISION

    /** Progress shown once the download size is known. */
    public static final int SIZE_DETERMINED_PROGRESS = 0;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_sd_card;
    }

    @Bind(R.id.txt_contains_data)
    TextView txtContainsData;

    @Bind(R.id.txt_can_be_downloaded)
    TextView txtCanBeDownloaded;

    @Bind(R.id.btn_download)
    View btnDownload;

    @Bind(R.id.btn_delete)
    View btnDelete;

    /**
     * The instance kept by ProbeHolder for the address in the arguments. It stays null when the
     * argument or the holder entry is missing, and both cases are only logged.
     */
    private ProbeData probeData;

    private PowerManager.WakeLock wakeLock;

    private AlertDialog downloadDialog;

    private LogFileParser parser;

    /**
     * Views inside downloadDialog, looked up after it is shown. The listener's posted runnables
     * update them.
     */
    private ProgressBar dialogProgressBar;

    private TextView txtDialogProgress;

    /**
     * Set when the size becomes known, so the speed logged on success measures only the transfer
     * after the last restart.
     */
    private long downloadStartMillis;

    /**
     * Volatile because timer threads, listener callbacks and the UI thread all read and replace
     * it. A retry task compares it with the timer it was scheduled on to tell whether it is still
     * current.
     */
    private volatile Timer timer;

    @Override
    protected void initFields() {
        super.initFields();
        // Uses the object held by ProbeHolder for this device address rather than the unparcelled
        // copy.
        ProbeData probeData = (ProbeData) getArguments().getParcelable(EXTRA_PROBE_DATA);
        if (probeData != null) {
            this.probeData = ProbeHolder.getProbe(probeData.getDeviceAddress());
            if (this.probeData == null) {
                Log.e(TAG, String.format("Probe %s not found in probe holder.", probeData.getDeviceAlias()));
            }
        } else {
            Log.e(TAG, "Required argument EXTRA_PROBE_DATA not found.");
        }
    }

    @Override
    protected void initViews() {
        // no appropriate data to be set here
    }

    @Override
    protected void initListeners() {
        // no listeners here
    }

    @OnClick(R.id.btn_download)
    public void onDownloadClicked() {
        dismissAlert();

        CustomDialogBuilder builder = new CustomDialogBuilder(getContext());
        // Back and outside taps do nothing, so the only way out is the Cancel button, which asks
        // for confirmation first.
        builder.setCancelable(false);
        builder.setTitle(R.string.downloading_dots);
        builder.setView(R.layout.dialog_download);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCancelDownloadConfirmationDialog();
            }
        });
        downloadDialog = builder.show();

        // The dialog's views exist only after show() has built its content, so the lookups must
        // follow show().
        dialogProgressBar = (ProgressBar) downloadDialog.findViewById(R.id.progress_bar);
        txtDialogProgress = (TextView) downloadDialog.findViewById(R.id.txt_progress);

        // A partial wake lock keeps the CPU running while the download and import run, even with
        // the screen off.
        startWakeLock();

        ProbeController.getInstance(getContext())
                .startDownloadFromSDCard(probeData, downloadListener);

        // start timer to periodically restart the connection
        timer = new Timer(true);
        // The daemon timer created just above does not keep the process alive. The first restart
        // is scheduled on it: with a click at t=0 the download restarts near t=2000 ms, unless
        // onSizeDetermined has replaced the timer by then.
        retryConnection();
    }

    /**
     * Restarts the download after RETRY_DOWNLOAD_DELAY_MILLIS and schedules the next restart,
     * until the timer is cancelled.
     */
    private void retryConnection() {
        // Captures the timer this task belongs to. When cancelRetries or onSizeDetermined put a
        // new timer in the field, the UI-thread check below sees a mismatch and the chain of
        // restarts ends.
        final Timer scheduledTimer = timer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.i(TAG, "Restarting download");
                // Runs on the timer thread, before the current-timer check that is made on the UI
                // thread.
                ProbeController.getInstance(getContext()).softCancelDownloadFromSDCard();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timer != scheduledTimer) {
                            return;
                        }
                        ProbeController.getInstance(getContext())
                                .startDownloadFromSDCard(probeData, downloadListener);

                        // Each restart schedules on a fresh timer, so only one restart task is
                        // pending at a time.
                        timer = new Timer(true);
                        retryConnection();
                    }
                });
            }
        }, RETRY_DOWNLOAD_DELAY_MILLIS);
    }

    private void writeDataForDebug(byte[] data) {
        if (DUMP_XML_TO_FILESYSTEM) {
            try {
                File externalFilesDir = getContext().getExternalFilesDir("debug");
                externalFilesDir.mkdirs();
                File file = new File(externalFilesDir, "asdf.xml");
                FileOutputStream fos = new FileOutputStream(file, false);
                fos.write(data);
                fos.close();

                Log.d(TAG, "Wrote XML file to " + file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "Can't write debug file", e);
            }
        }
    }

    private void showCancelDownloadConfirmationDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(getContext());
        builder.setMessage(R.string.cancel_download_confirmation);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's Cancel button has already closed downloadDialog, so No shows it
                // again while the work continues.
                downloadDialog.show();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // parser is assigned only once the download bytes have arrived and is cleared when
                // parsing ends, so its state picks whether the probe transfer with its retries or
                // the import is stopped.
                if (parser == null) {
                    // download still in progress
                    ProbeController.getInstance(getContext())
                            .cancelDownloadFromSDCard(probeData);
                    cancelRetries();
                } else {
                    // import in progress
                    parser.cancel();
                    parser = null;
                }
                dialog.dismiss();
                downloadDialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void stopWakeLock() {
        // The isHeld check lets this run several times, for example from onSuccess and later
        // onDestroy, without releasing a lock twice.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void startWakeLock() {
        // Releases any earlier lock first, so repeated downloads do not stack acquisitions.
        stopWakeLock();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_SD_CARD_WAKE_LOCK);
        wakeLock.acquire();
    }

    private void updateProgress(ProgressBar progressBar, TextView txtProgressBar, long sizeBytes, long currentlyStored) {
        // Switches from the indeterminate bar shown before the size is known to a fixed range of 0
        // to PROGRESS_BAR_PRECISION.
        progressBar.setIndeterminate(false);
        progressBar.setMax(PROGRESS_BAR_PRECISION);
        progressBar.setProgress(0);

        // The stored fraction is scaled twice: 1000 of 4000 bytes gives 0.25, so the bar shows 250
        // of 1000 and the text shows 25.
        double progressPct = ((double) currentlyStored) / sizeBytes;
        int progressPrecision = (int) Math.round(progressPct * PROGRESS_BAR_PRECISION);
        int progressPctInt = (int) Math.round(progressPct * 100);

        progressBar.setProgress(progressPrecision);
        String progressStr = getString(R.string.percentage_complete, progressPctInt);
        txtProgressBar.setText(progressStr);
    }

    @OnClick(R.id.btn_delete)
    public void onDeleteClicked() {
        dismissAlert();

        CustomDialogBuilder builder = new CustomDialogBuilder(getContext());
        // The confirmation text names the probe by its alias.
        builder.setMessage(String.format(getString(R.string.delete_files_sd_card_question), probeData.getDeviceAlias()));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is requested and the fragment leaves right away, without waiting for a
                // result.
                ProbeController.getInstance(getContext())
                        .deleteDataFromSDCard(probeData);
                dialog.dismiss();
                exitFragment();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void exitFragment() {
        // Leaves the screen by popping the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSuccess(Test test) {
        // The import has finished, so the wake lock and the progress dialog end here before the
        // user is asked whether to clear the card.
        stopWakeLock();
        downloadDialog.dismiss();
        CustomDialogBuilder builder = new CustomDialogBuilder(getContext());
        builder.setTitle(R.string.download_complete);
        builder.setMessage(getString(R.string.probe_download_complete, probeData.getDeviceAlias()));
        // Yes deletes the card's data and leaves the screen. No has a null listener, so it only
        // closes the dialog and keeps both the data and the screen.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProbeController.getInstance(getContext())
                        .deleteDataFromSDCard(probeData);
                dialog.dismiss();
                exitFragment();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
        // Cleared so that a later cancel confirmation no longer treats the import as running.
        parser = null;
    }

    @Override
    public void onError(int errorCode) {
        stopWakeLock();
        downloadDialog.dismiss();
        // Code 1 shows a parse failure to the user and code 2 is a cancellation that is only
        // logged. Any other code just closes the dialog without a message.
        switch (errorCode) {
            case 1:
                showError(getString(R.string.could_not_parse_file));
                break;
            case 2:
                Log.d(TAG, "Import cancelled.");
                break;
        }
        parser = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock even if a download is still running when the fragment is destroyed.
        stopWakeLock();
        // timer stays null until a download is first started, and cancelRetries needs an instance
        // to cancel.
        if (timer != null) {
            cancelRetries();
        }
    }

    private void cancelRetries() {
        // Cancelling drops tasks that have not run yet. The fresh instance keeps timer non-null
        // for onSizeDetermined and makes a restart task already running see a different timer and
        // stop.
        timer.cancel();
        timer = new Timer(true);
    }

    /**
     * Callbacks from ProbeController. UI work is posted to a Handler created on the thread that
     * constructs the fragment, and sizeBytes is kept here for later progress and speed figures.
     */
    ProbeController.DownloadListener downloadListener = new ProbeController.DownloadListener() {

        Handler handler = new Handler();

        private long sizeBytes;

        @Override
        public void onSizeDetermined(final long sizeBytes) {
            // cancel the current timer as the connection is alive
            timer.cancel();
            // The new timer has nothing scheduled, and pending retry tasks compare against the old
            // instance, so no further restart follows once data flows.
            timer = new Timer(true);

            this.sizeBytes = sizeBytes;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // reset the progress now that the size is known
                    updateProgress(dialogProgressBar, txtDialogProgress, sizeBytes, SIZE_DETERMINED_PROGRESS);
                    // The speed clock starts only now, after the progress has been reset to zero.
                    downloadStartMillis = System.currentTimeMillis();
                }
            });
        }

        @Override
        public void onProgress(final long currentlyStored) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(dialogProgressBar, txtDialogProgress, sizeBytes, currentlyStored);
                }
            });
        }

        @Override
        public void onFinishedWithSuccess(final byte[] output) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long finishedMillis = System.currentTimeMillis();
                    long elapsedTime = finishedMillis - downloadStartMillis;
                    // The average speed in bytes per second is only logged: 50000 bytes over 2500
                    // ms gives 20000.
                    double bytesPerSecond = ((double) sizeBytes) * 1000 / elapsedTime;
                    Log.d(TAG, String.format("Downloaded %d bytes in %d ms. Average speed: %f bytes/second.", sizeBytes, elapsedTime, bytesPerSecond));
                    // The download is done, so the bar turns indeterminate while the parser
                    // imports and reports back through onSuccess or onError.
                    dialogProgressBar.setIndeterminate(true);
                    txtDialogProgress.setText(R.string.importing_);

                    writeDataForDebug(output);

                    // Records are inserted under the logged-in user's id.
                    parser = new LogFileParser(getContext(),
                            UserPrefs.getLoggedInUser(getContext()).getId());
                    parser.parseAndInsert(new ByteArrayInputStream(output), SDCardFragment.this);
                }
            });
        }

        @Override
        public void onFinishedWithError() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ends the restart chain so a pending task does not start the failed download
                    // again.
                    cancelRetries();
                    downloadDialog.dismiss();
                    // The callback may arrive after the fragment has left its activity. The error
                    // dialog is then skipped, but the wake lock is still released.
                    if (getActivity() != null && !isDetached()) {
                        showError(getString(R.string.download_failed));
                    }
                    stopWakeLock();
                }
            });
        }

        @Override
        public void onCancelled() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A confirmed cancellation only closes the dialog and releases the wake lock.
                    downloadDialog.dismiss();
                    stopWakeLock();
                }
            });
        }
    };
}
