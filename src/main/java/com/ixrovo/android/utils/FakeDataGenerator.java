/*
 * Fills the database with test data for the logged-in user, all inside one SQLite transaction. It
 * creates one test, six probes attached to that test, and one sample for each second of the test
 * length. Each sample gets six measurements per probe, which is 65000 × 6 × 6 = 2,340,000
 * measurement rows. Each measurement is linked through probe.getId() and sample.getId(), read
 * after those objects are inserted. If an SQLiteException is thrown, the transaction is never
 * marked successful, so endTransaction discards every row.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;

import java.util.ArrayList;
import java.util.List;

public class FakeDataGenerator {

    private static final String TAG = "FakeDataGenerator";
    private static final int TEST_LENGTH_SECONDS = 65000;
    private static final int SAMPLE_INTERVAL_SECONDS = 1;
    private static final int NUMBER_OF_PROBES = 6;

    public static void generateData(Context context) {
        TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(context);
        ProbeDatabaseAdapter probeDatabaseAdapter = new ProbeDatabaseAdapter(context);
        SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(context);
        MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(context);

        // A user must be logged in, because getId() is called on the returned user.
        int userId = UserPrefs.getLoggedInUser(context).getId();
        List<Probe> probeList = new ArrayList<>();
        SQLiteDatabase database = DatabaseInstance.getInstance(context).getDatabase();

        try {
            Log.d(TAG, "Generating data");
            // One transaction makes all the inserts commit or fail together.
            database.beginTransaction();

            // Generate a test
            Test test = testDatabaseAdapter.createByUserId(userId, false);
            test.setLoggingMode(2);
            test.setSampleIntervalSeconds(SAMPLE_INTERVAL_SECONDS);
            test.setTestLengthSeconds(TEST_LENGTH_SECONDS);
            test.setUserId(userId);
            testDatabaseAdapter.update(test);

            // Generate probes
            for (int probeCount = 0; probeCount < NUMBER_OF_PROBES; probeCount++) {
                Probe probe = new Probe();
                probe.setSerial("ProbeSerial-" + probeCount);
                probe.setModel("AP800");
                probe.setAlias("Probe-" + probeCount);
                probe.setTestId(test.getId());
                // Gives the six probes time constants of 1 to 6 seconds.
                probe.setTimeConstantSeconds(1 + probeCount);
                probe.setAirDensityType(10);
                probeDatabaseAdapter.insert(probe);
                probeList.add(probe);
                Log.d(TAG, "Generated " + probe.getAlias());
            }

            // Generate samples
            for (int sampleCount = 0; sampleCount < test.getTestLengthSeconds(); sampleCount++) {
                Sample sample = new Sample();
                sample.setNumber(sampleCount);
                sample.setTestId(test.getId());
                // Samples are spaced one second apart from the test start, so sample 3 is at start
                // + 3000 ms. The largest offset, 64999 × 1000 = 64,999,000, still fits in an int.
                sample.setTimestampMillis(test.getStartTimeMillis() + sampleCount * 1000);
                sampleDatabaseAdapter.insert(sample);
                Log.d(TAG, "Generated Sample " + sample.getNumber());

                // Generate measurements
                for (Probe probe : probeList) {
                    for (int measurementCount = 0; measurementCount < 6; measurementCount++) {
                        Measurement measurement = new Measurement();
                        // For each probe, the first measurement gets type 4 and the other five get
                        // type 5, all with the same value and unit type 6.
                        measurement.setMeasurementType(measurementCount == 0 ? 4 : 5);
                        measurement.setValue(1243.434326171875);
                        measurement.setProbeId(probe.getId());
                        measurement.setSampleId(sample.getId());
                        measurement.setUnitType(6);
                        measurementDatabaseAdapter.insert(measurement);
                        Log.d(TAG, "Generated Measurement " + measurementCount + " for " + probe.getAlias() + " in Sample " + sample.getNumber());
                    }
                }
            }
            // Reached only if nothing threw. Exceptions other than SQLiteException skip the catch
            // and propagate after the finally block runs.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "Data generation failed.", e);
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. "Data
            // generated." is logged either way.
            database.endTransaction();
            Log.d(TAG, "Data generated.");
        }
    }
}
