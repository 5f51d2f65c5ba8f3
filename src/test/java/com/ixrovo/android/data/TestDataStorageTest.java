/*
 * Writes one logged test through the database adapters in the @Before step: a non-duct test for
 * user 1, two probes, and three samples that each carry one velocity measurement per probe. The
 * first test reads back counts, sample order, the latest timestamp and one probe's statistics. The
 * second deletes the test and checks that its probes, samples and measurements went with it.
 */
package com.ixrovo.android.data;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Statistic;
import com.ixrovo.android.models.Test;

import org.junit.Before;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A logged test: its probes, samples and measurements are written and read back, and deleting
 * the test removes them.
 */
public class TestDataStorageTest extends AppTestBase {

    /**
     * Measurement type used both when writing and when asking for statistics, so the two must
     * match.
     */
    private static final int VELOCITY = 1;

    private TestDatabaseAdapter testAdapter;
    private ProbeDatabaseAdapter probeAdapter;
    private SampleDatabaseAdapter sampleAdapter;
    private MeasurementDatabaseAdapter measurementAdapter;
    private Test test;
    private Probe probeA;
    private Probe probeB;

    @Before
    public void logTest() {
        testAdapter = new TestDatabaseAdapter(context);
        probeAdapter = new ProbeDatabaseAdapter(context);
        sampleAdapter = new SampleDatabaseAdapter(context);
        measurementAdapter = new MeasurementDatabaseAdapter(context);

        test = testAdapter.createByUserId(1, false);
        probeA = insertProbe("A1");
        probeB = insertProbe("B2");

        // three samples: probe A reads 1, 2, 3 and probe B 10, 20, 30
        for (int i = 1; i <= 3; i++) {
            Sample sample = sampleAdapter.createSampleByTestId(test.getId());
            // Gives timestamps of 1000, 2000 and 3000 ms; the latest read back is 3000.
            sample.setTimestampMillis(1000L * i);
            sampleAdapter.update(sample);
            insertMeasurement(sample, probeA, i);
            insertMeasurement(sample, probeB, 10 * i);
        }
    }

    @org.junit.Test
    public void writtenTestReadsBackWithStatistics() {
        assertEquals(2, probeAdapter.findByTestId(test.getId()).size());
        assertEquals(2, probeAdapter.findNonEmptyProbesByTestId(test.getId()).size());
        assertEquals(3, sampleAdapter.findSampleCountByTestId(test.getId()));

        List<Sample> samples = sampleAdapter.findByTestId(test.getId());
        assertEquals(3, samples.size());
        // The third sample read back carries number 2, one less than its position counted from
        // one.
        assertEquals(2, samples.get(2).getNumber());
        assertEquals(3000L, sampleAdapter.findLatestTimestampByTestIdMillis(test.getId()));
        assertEquals(2, measurementAdapter.findBySampleId(samples.get(0).getId()).size());

        // Probe B read 10, 20 and 30: average 20, minimum 10, maximum 30.
        Statistic statistic = measurementAdapter.findAverageByProbeIdAndMeasurement(probeB.getId(), VELOCITY);
        assertEquals(20f, statistic.getAverageValue(), 0.001f);
        assertEquals(10f, statistic.getMinValue(), 0.001f);
        assertEquals(30f, statistic.getMaxValue(), 0.001f);
    }

    @org.junit.Test
    public void deletingTestRemovesItsProbesSamplesAndMeasurements() {
        // Read before the delete, since afterwards the test has no samples from which to look the
        // id up.
        int firstSampleId = sampleAdapter.findByTestId(test.getId()).get(0).getId();

        testAdapter.delete(test.getId());

        assertNull(testAdapter.findById(test.getId()));
        assertEquals(0, probeAdapter.findByTestId(test.getId()).size());
        assertEquals(0, sampleAdapter.findSampleCountByTestId(test.getId()));
        assertEquals(0, measurementAdapter.findBySampleId(firstSampleId).size());
    }

    private Probe insertProbe(String serial) {
        Probe probe = new Probe();
        probe.setSerial(serial);
        probe.setModel("AP800");
        probe.setTestId(test.getId());
        // Later steps read probe.getId(), so they rely on insert filling in the id.
        probeAdapter.insert(probe);
        return probe;
    }

    private void insertMeasurement(Sample sample, Probe probe, double value) {
        // Each value is written as a velocity with unit 0 and tied to its sample by id.
        Measurement measurement = measurement(probe.getId(), VELOCITY, 0, value);
        measurement.setSampleId(sample.getId());
        measurementAdapter.insert(measurement);
    }
}
