/*
 * Collects measurements that arrive for timed samples of a test, creates one Sample row per
 * distinct sample timestamp, and stores each measurement against its sample in background tasks.
 * addSample is the entry point: it creates the sample if needed, appends the measurements, and
 * drops the sample from memory once it holds measurementsCount entries. When the sample at the
 * logging end time arrives, logging finishes at once if that sample is complete. Otherwise a
 * three-second countdown on the main thread ends it. The listener is told about each saved sample,
 * the one-based sample count and the end of logging.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixrovo.android.TSIApplication;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SampleWriter {
    private static final String TAG = "SampleWriter";
    private static final int WAITING_FOR_MEASUREMENTS_SECONDS = 3;
    /**
     * When more than this many samples are pending in memory, those more than one second older
     * than the newest one are dropped.
     */
    private static final int MAX_SAMPLES_IN_MEMORY = 25;
    private final TestDatabaseAdapter testDatabaseAdapter;
    private final SampleDatabaseAdapter sampleDatabaseAdapter;
    private final MeasurementDatabaseAdapter measurementDatabaseAdapter;
    /**
     * Samples still waiting for measurements, keyed by sample timestamp in milliseconds. A sample
     * is removed once complete, and the map is emptied when logging finishes.
     */
    private final HashMap<Long, Sample> samples;
    /**
     * Number of measurements a sample must hold to count as complete.
     */
    private int measurementsCount;
    private Test test;
    private LoggingSetting loggingSetting;
    private SampleWriterListener sampleWriterListener;
    private CountDownTimerWithSeconds countDownTimer;
    private Handler handler;


    public SampleWriter(Context context, SampleWriterListener sampleWriterListener, Test test, LoggingSetting loggingSetting,int measurementsCount) {
        testDatabaseAdapter = new TestDatabaseAdapter(context);
        sampleDatabaseAdapter = new SampleDatabaseAdapter(context);
        measurementDatabaseAdapter = new MeasurementDatabaseAdapter(context);
        this.sampleWriterListener = sampleWriterListener;
        this.test = test;
        this.loggingSetting = loggingSetting;
        this.measurementsCount = measurementsCount;
        samples = new HashMap<>();
        initWaitingForMeasurementsTimer(context, test);
    }

    /**
     * The countdown is built by posting to the same main-looper handler that start and stop later
     * post to. The queue runs posts in order, so the timer exists before either of them touches
     * it. When the countdown runs out, logging finishes even though the last sample is still
     * incomplete.
     */
    protected void initWaitingForMeasurementsTimer(Context context, final Test test) {
        handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                countDownTimer = new CountDownTimerWithSeconds(WAITING_FOR_MEASUREMENTS_SECONDS) {
                    @Override
                    public void onTick(int secondsUntilFinished) {
                        Log.d(TAG, secondsUntilFinished + " seconds remains for gathering the last measurements");
                    }

                    @Override
                    public void onFinish() {
                        onLoggingFinished();
                        Log.d(TAG, "Logging for " + test.getName() + " finished late");
                    }
                };
            }
        });
    }

    /**
     * Later sample numbers, and the test start time derived from sample zero, use the new setting.
     */
    public void setLoggingSetting(LoggingSetting loggingSetting) {
        this.loggingSetting = loggingSetting;
    }

    public void addSample(long loggingStartMillis, long loggingEndMillis, long sampleTimestampMillis, List<Measurement> measurements) {
        Log.e(TAG, "Start Timestamp = " + loggingStartMillis + "; End Timestamp =" + loggingEndMillis + "; Sample Timestamp =" + sampleTimestampMillis);
        // Samples stamped after the logging end are ignored.
        if (sampleTimestampMillis > loggingEndMillis) {
            return;
        }
        if (!samples.containsKey(sampleTimestampMillis)) {
            createNewSampleAndInsertToDb(loggingStartMillis, sampleTimestampMillis);
        }

        // This lookup relies on createNewSampleAndInsertToDb having put the sample into the map,
        // which its task does in onPreExecute.
        final Sample sample = samples.get(sampleTimestampMillis);
        sample.getMeasurements().addAll(measurements);
        insertMeasurementsToDb(measurements, sample);

        // Completion is an exact count match. With measurementsCount 3, a batch of 1 and then a
        // batch of 2 give size 3, and the sample is done.
        boolean allMeasurementsCollected = areAllMeasurementsCollected(sample.getMeasurements().size());
        Log.d(TAG, "All measurements collected = " + allMeasurementsCollected);
        if (allMeasurementsCollected) {
            Log.d(TAG, "Sample " + sample.getNumber() + " is done");
            samples.remove(sampleTimestampMillis);
        }
        // Cleanup runs only once 26 or more samples are pending.
        if (samples.size() > MAX_SAMPLES_IN_MEMORY) {
            cleanOlderSamples(sampleTimestampMillis);
        }
        // Only the sample stamped exactly at the end time ends logging. It ends at once if that
        // sample is complete, and otherwise after the countdown, which a later completing batch
        // for that sample stops.
        if (sampleTimestampMillis == loggingEndMillis) {
            if (allMeasurementsCollected) {
                stopWaitingForMeasurementsTimer();
                onLoggingFinished();
                Log.d(TAG, "Logging for " + test.getName() + " finished");
            } else {
                startWaitingForMeasurementsTimer();
                Log.d(TAG, "Logging for " + test.getName() + " will waits " + WAITING_FOR_MEASUREMENTS_SECONDS + " seconds for the other measurements to be collected");
            }
        }
    }


    /**
     * Each measurement gets the sample's id when the background task runs, not when addSample is
     * called, and the measurements are then inserted one by one.
     */
    private void insertMeasurementsToDb(final List<Measurement> measurements, final Sample sample) {
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected Void doInBackground(Void... params) {
                for (Measurement measurement : measurements) {
                    measurement.setSampleId(sample.getId());
                    measurementDatabaseAdapter.insert(measurement);
                    Log.d(TAG, "Inserted measurement: " + MeasurementUtils.getMeasurementTypeName(measurement.getMeasurementType(), TSIApplication.getInstance(), null) +
                            "; id = " + measurement.getId() + "; probeId = " + measurement.getProbeId());
                }
                return null;
            }
        };
    }

    protected void startWaitingForMeasurementsTimer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startWaitingForMeasurementsTimer");
                // Starting is skipped while the countdown already runs, so repeated incomplete
                // batches for the end sample do not restart the three seconds.
                if (!countDownTimer.isStarted()) {
                    countDownTimer.start();
                }
            }
        });
    }

    protected void stopWaitingForMeasurementsTimer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (countDownTimer.isStarted()) {
                    countDownTimer.cancel();
                }
            }
        });
    }

    /**
     * The map is checked again under the lock, so two calls for the same timestamp create only one
     * sample. The sample is filled in and put into the map in onPreExecute, inserted in
     * doInBackground, and reported in onPostExecute.
     */
    private void createNewSampleAndInsertToDb(final long loggingStartMillis, final long sampleTimestampMillis) {
        synchronized (samples) {
            if (!samples.containsKey(sampleTimestampMillis)) {
                final Sample sample = new Sample();
                new AutoAsyncTask<Void, Void, Void>(true) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        sample.setMeasurements(new ArrayList<Measurement>());
                        sample.setTestId(test.getId());
                        sample.setTimestampMillis(sampleTimestampMillis);
                        sample.setNumber(calculateSampleNumber(loggingStartMillis, sampleTimestampMillis));
                        samples.put(sampleTimestampMillis, sample);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        sampleDatabaseAdapter.insert(sample);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Sample zero moves the test start time to one interval before this
                        // sample.
                        if (sample.getNumber() == 0) {
                            updateTestTimestamp(sampleTimestampMillis);
                        }
                        // Sample numbers start at 0, so the listener gets a one-based count, for
                        // example 1 after sample 0.
                        sampleWriterListener.onSampleNumberChanged(sample.getNumber() + 1);
                        sampleWriterListener.onSampleSaved(sample);
                        Log.d(TAG, test.getName() + " created sample " + sample.getNumber());
                        super.onPostExecute(aVoid);
                    }
                };
            }
        }
    }

    /**
     * In manual mode the number follows the test's current stored sample, or 0 when there is none.
     * In timed mode it is elapsed time divided by the interval, e.g. start 0, sample 25000,
     * interval 10 s gives 2. The interval must be nonzero. The division is done in long, so tests
     * longer than 24.8 days are numbered right.
     */
    private int calculateSampleNumber(long loggingStartMillis, long sampleTimestampMillis) {
        int sampleNumber = 0;
        if (loggingSetting.isManualMode()) {
            Sample previousSample = sampleDatabaseAdapter.findCurrentSampleByTestId(test.getId());
            if (previousSample != null) {
                sampleNumber = previousSample.getNumber() + 1;
            }
        } else {
            sampleNumber = (int) ((sampleTimestampMillis - loggingStartMillis) / (loggingSetting.getSamplingIntervalSeconds() * 1000));
        }
        return sampleNumber;
    }

    private void updateTestTimestamp(long sampleTimestampMillis) {
        // For example, a first sample at 100000 ms with a 10 s interval sets the start to 90000
        // ms.
        test.setStartTimeMillis(sampleTimestampMillis - loggingSetting.getSamplingIntervalSeconds() * 1000);
        testDatabaseAdapter.update(test);
    }

    /**
     * Removes every pending sample more than 1000 ms older than the given timestamp. With 60000,
     * an entry at 58000 is removed and one at 59500 stays, and newer entries always stay.
     */
    private void cleanOlderSamples(long sampleTimestampMillis) {
        synchronized (samples) {
            Iterator<Map.Entry<Long, Sample>> it = samples.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Sample> item = it.next();
                if (sampleTimestampMillis - item.getKey() > 1000) {
                    Log.d(TAG, "removed Sample " + item.getValue().getNumber());
                    it.remove();
                }
            }
        }
    }


    private boolean areAllMeasurementsCollected(int samplesSize) {
        return measurementsCount == samplesSize;
    }

    /**
     * The listener is told before the pending samples are cleared.
     */
    private void onLoggingFinished() {
        sampleWriterListener.onLoggingFinished();
        samples.clear();
    }

    /**
     * These callbacks come from onPostExecute of the sample task and from the end of logging,
     * which is reached either directly from addSample or from the countdown's onFinish.
     */
    public interface SampleWriterListener {
        void onSampleNumberChanged(int number);

        void onSampleSaved(Sample sample);

        void onLoggingFinished();
    }
}
