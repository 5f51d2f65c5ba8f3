/*
 * Checks the logging rules against real database adapters and a writer that records instead of
 * storing. The rules covered are the collector's averaging into interval windows, the writer's
 * sample numbering and end-of-logging calls, the decision whether logged data needs a new test,
 * and a countdown longer than a month. setUp creates a fresh test row before each case. The
 * listener fields keep the reported sample numbers and finish count, and the added list gathers
 * writer and review calls as strings with times relative to START.
 */
package com.ixrovo.android.logging;

import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.CountDownTimerWithSeconds;
import com.ixrovo.android.utils.MeasurementsCollector;
import com.ixrovo.android.utils.SampleWriter;
import com.ixrovo.android.utils.TestComparator;

import org.junit.Before;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the logging jobs rest on: windows and averages, sample numbering, new-test decision, the countdown. */
public class LoggingRulesTest extends LoggingTestBase {

    /**
     * Base time for every reading; the recorded strings subtract it so expectations read as small
     * offsets.
     */
    private static final long START = 1_000_000L;
    /**
     * Milliseconds per day, used to build windows whose end no longer fits in an int.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    /** What a writer was given: start, end, sample timestamp and the averaged values. */
    private final List<String> added = new ArrayList<>();
    /**
     * Sample numbers reported by the writer, in the order they were reported.
     */
    private final List<Integer> numbers = new ArrayList<>();
    /**
     * Times onLoggingFinished fired; tests check it both before and after waits.
     */
    private int finished;

    /**
     * Saved samples are ignored; only numbering and finishing are observed.
     */
    private final SampleWriter.SampleWriterListener listener = new SampleWriter.SampleWriterListener() {
        @Override
        public void onSampleNumberChanged(int number) {
            numbers.add(number);
        }

        @Override
        public void onSampleSaved(Sample sample) {
        }

        @Override
        public void onLoggingFinished() {
            finished++;
        }
    };

    /**
     * Appends "review N", with N the old measurement count, into the same list as samples so their
     * relative order is checked too.
     */
    private final MeasurementsCollector.CollectorListener viewBeforeSave = new MeasurementsCollector.CollectorListener() {
        @Override
        public void onViewBeforeSaveMeasurementsReady(ProbeData probeData, List<Measurement> oldMeasurements) {
            added.add("review " + oldMeasurements.size());
        }
    };

    /**
     * Recreated for each case, so sample numbers and counts start from an empty test.
     */
    private Test test;

    /**
     * Sign-in has to come before the test row is created, because the row is created under
     * user.getId().
     */
    @Before
    public void setUp() {
        runTasksInline();
        signInFull();
        test = new TestDatabaseAdapter(context).createByUserId(user.getId(), false);
    }

    private SampleWriter recordingWriter(LoggingSetting setting) {
        return new SampleWriter(context, listener, test, setting, 2) {
            @Override
            public void addSample(long start, long end, long timestamp, List<Measurement> measurements) {
                StringBuilder values = new StringBuilder();
                for (Measurement measurement : measurements) {
                    values.append(' ').append(measurement.getMeasurementType()).append('=').append(measurement.getValue());
                }
                added.add((start - START) + ".." + (end - START) + " @" + (timestamp - START) + values);
            }
        };
    }

    /**
     * One template per given type, in argument order.
     */
    private static List<Measurement> templates(int... types) {
        List<Measurement> list = new ArrayList<>();
        for (int type : types) {
            list.add(measurement(7, type, type, 0));
        }
        return list;
    }

    @org.junit.Test
    public void collectorAveragesEachIntervalWithinTheTestWindowAlsoPastWhatAnIntCounts() {
        LoggingSetting setting = storeSetting(2, 2, 4, false);
        MeasurementsCollector collector = new MeasurementsCollector(viewBeforeSave, recordingWriter(setting), setting,
                templates(MeasurementTypes.AIR_VELOCITY, MeasurementTypes.TEMPERATURE));

        // The first reading comes 300 ms after the common start: that offset is taken off every reading.
        float[] velocities = {1, 3, 5, 7, 9};
        // Readings arrive at 300, 1300 … 4300 ms; with the 300 ms offset removed they sit at 0 …
        // 4000. Velocities 1 and 3 average to 2.0 and temperatures 20 and 21 to 20.5, stamped
        // 1000. Then 5 and 7 give 6.0 and 22 and 23 give 22.5, stamped 3000. The 4000 reading is
        // past the window end of 3000.
        for (int second = 0; second < velocities.length; second++) {
            collector.collectMeasurements(vthProbe("S1", velocities[second], 20 + second), START,
                    START + 300 + second * 1000L);
        }

        // Two samples of 2 s in a 4 s test; the reading after the window's last second is dropped.
        assertEquals(Arrays.asList("0..3000 @1000 1=2.0 2=20.5", "0..3000 @3000 1=6.0 2=22.5"), added);

        // 30 days: the window's end in milliseconds is beyond an int.
        added.clear();
        // One 60 s interval inside a 30-day window.
        setting = storeSetting(2, 60, 30 * 86400, false);
        collector = new MeasurementsCollector(viewBeforeSave, recordingWriter(setting), setting,
                templates(MeasurementTypes.AIR_VELOCITY));
        for (int second = 0; second < 60; second++) {
            collector.collectMeasurements(vthProbe("S1", 5, 20), START, START + second * 1000L);
        }
        // 30 × 86,400,000 − 1000 = 2,591,999,000, which is above Integer.MAX_VALUE
        // (2,147,483,647). The sixty readings of 5 give one sample, 5.0, stamped 59000.
        assertEquals(Collections.singletonList("0.." + (30 * DAY_MILLIS - 1000) + " @59000 1=5.0"), added);
    }

    @org.junit.Test
    public void collectorOpensOneWindowPerManualSampleAndOffersItForReview() {
        // Manual mode with 1 s intervals; each manual sample gets its own window.
        LoggingSetting setting = storeSetting(1, 2, 60, true);
        MeasurementsCollector collector = new MeasurementsCollector(viewBeforeSave, recordingWriter(setting), setting,
                templates(MeasurementTypes.AIR_VELOCITY));

        collector.collectMeasurements(vthProbe("S1", 2, 20), START, START);
        collector.collectMeasurements(vthProbe("S1", 4, 20), START, START + 1000);
        // The next manual sample starts its own window at its own start.
        collector.collectMeasurements(vthProbe("S1", 10, 20), START + 9000, START + 9000);
        collector.collectMeasurements(vthProbe("S1", 20, 20), START + 9000, START + 10000);

        // 2 and 4 average to 3.0 stamped 1000, and 10 and 20 to 15.0 stamped 10000. After each
        // sample comes a review call with one old measurement, since one template was given.
        assertEquals(Arrays.asList("0..1000 @1000 1=3.0", "review 1", "9000..10000 @10000 1=15.0", "review 1"), added);
    }

    private static List<Measurement> values(double... values) {
        // The zero-filled array yields templates of type 0, which are renumbered 1..n, so
        // values(3, 4) gives type 1 = 3 and type 2 = 4.
        List<Measurement> list = templates(new int[values.length]);
        for (int i = 0; i < values.length; i++) {
            list.get(i).setMeasurementType(i + 1);
            list.get(i).setValue(values[i]);
        }
        return list;
    }

    @org.junit.Test
    public void writerNumbersManualSamplesOneAfterTheStoredOne() {
        // The 5 s interval is what the start-time check below subtracts: START + 4000 − 5000 =
        // START − 1000.
        LoggingSetting setting = storeSetting(1, 5, 60, false);
        SampleWriter writer = new SampleWriter(context, listener, test, setting, 1);
        idle();

        writer.addSample(START, START + 4000, START + 4000, values(1.5));
        idle();
        writer.addSample(START + 60000, START + 64000, START + 64000, values(2.5));
        idle();

        assertEquals(2, new SampleDatabaseAdapter(context).findByTestId(test.getId()).size());
        // Reported numbers start at 1, while stored sample numbers start at 0, so the second
        // sample is looked up as number 1 below.
        assertEquals(Arrays.asList(1, 2), numbers);
        // Each complete last sample ends logging at once.
        assertEquals(2, finished);
        // The first sample sets the test's start one interval before it.
        assertEquals(START + 4000 - 5000, new TestDatabaseAdapter(context).findById(test.getId()).getStartTimeMillis());
        Sample second = new SampleDatabaseAdapter(context).findByTestIdSampleNumber(test.getId(), 1);
        assertEquals(2.5, new MeasurementDatabaseAdapter(context).findBySampleId(second.getId()).get(0).getValue(), 0);
    }

    @org.junit.Test
    public void writerNumbersContinuousSamplesByElapsedTimeAndWaitsForLateOnes() {
        // Continuous mode, 60 s interval, 40-day window, and the writer expects two probes.
        LoggingSetting setting = storeSetting(2, 60, 40 * 86400, false);
        SampleWriter writer = new SampleWriter(context, listener, test, setting, 2);
        idle();
        // 40 × 86,400,000 − 1000 = 3,455,999,000 ms, beyond an int.
        long end = START + 40 * DAY_MILLIS - 1000;

        // Two probes' halves of one sample merge into it.
        writer.addSample(START, end, START + 59000, values(1));
        writer.addSample(START, end, START + 59000, values(2));
        // 30 days in: past what an int of milliseconds holds.
        writer.addSample(START, end, START + 30 * DAY_MILLIS - 1000, values(3, 4));
        // The last sample lacks the second probe's half: logging ends after the 3 s wait.
        writer.addSample(START, end, end, values(5));
        idle();

        SampleDatabaseAdapter samples = new SampleDatabaseAdapter(context);
        // Three rows for four calls: the two halves stamped 59000 share one sample.
        assertEquals(3, samples.findByTestId(test.getId()).size());
        assertEquals(2, new MeasurementDatabaseAdapter(context)
                .findBySampleId(samples.findByTestIdSampleNumber(test.getId(), 0).getId()).size());
        // The elapsed time is 2,591,999,000 ms, and 2,591,999,000 / 60,000 = 43,199.98, so the
        // stored number is 43,199 = 30 × 1440 − 1.
        assertEquals(START + 30 * DAY_MILLIS - 1000,
                samples.findByTestIdSampleNumber(test.getId(), 30 * 1440 - 1).getTimestampMillis());
        // Each reported number is the stored one plus 1. That gives 0 → 1, 43,199 → 43,200 and
        // 57,599 → 57,600, since the end stamp lies 57,599.98 intervals in.
        assertEquals(Arrays.asList(1, 30 * 1440, 40 * 1440), numbers);
        // The last sample still lacks a half, so logging has not finished yet.
        assertEquals(0, finished);

        // 4000 ms is longer than the 3 s wait, so the incomplete last sample ends logging once.
        advance(4000);
        assertEquals(1, finished);
    }

    /**
     * Stores a probe row for the test with the serial and settings copied from the connected data,
     * so later edits to probeData show up as differences.
     */
    private Probe storedProbe(ProbeData probeData) {
        Probe probe = new Probe();
        probe.setTestId(test.getId());
        probe.setSerial(probeData.getSerialNumber());
        probe.setTimeConstantSeconds(probeData.getTimeConst());
        probe.setAirDensityType(probeData.getAirDensityType());
        probe.setActualTemperatureFahrenheit(probeData.getUserTemperature());
        new ProbeDatabaseAdapter(context).insert(probe);
        return probe;
    }

    /**
     * Fixes the user and the shared test so each check below varies only the connected probes,
     * test probes and logged measurements.
     */
    private boolean mustCreate(List<ProbeData> connected, Map<String, Probe> testProbes, Map<String, List<Measurement>> measurements) {
        return TestComparator.mustCreateNewTestId(context, user.getId(), test, connected, testProbes, measurements);
    }

    @org.junit.Test
    public void newTestIsNeededOnlyWhenTheLatestTestHasSamplesThatNoLongerMatch() {
        storeSetting(1, 5, 60, false);
        ProbeData probeData = vthProbe("S1", 1, 20);
        Probe probe = storedProbe(probeData);
        Map<String, Probe> testProbes = new HashMap<>();
        testProbes.put("S1", probe);
        List<Measurement> logged = templates(MeasurementTypes.AIR_VELOCITY);
        logged.get(0).setProbeId(probe.getId());
        Map<String, List<Measurement>> measurements = new HashMap<>();
        measurements.put("S1", logged);
        List<ProbeData> connected = new ArrayList<>(Collections.singletonList(probeData));

        // With no latest test there is nothing to continue.
        assertTrue("no test yet", TestComparator.mustCreateNewTestId(context, user.getId(), null, connected, testProbes, measurements));
        // A blank test is reused whatever its mode.
        test.setLoggingMode(2);
        assertFalse("blank test", mustCreate(connected, testProbes, measurements));

        // A manual test with a sample logged the same way is continued.
        test.setLoggingMode(1);
        // Mode 1 is persisted here, while the earlier mode 2 was only set in memory.
        new TestDatabaseAdapter(context).update(test);
        Sample sample = new SampleDatabaseAdapter(context).createSampleByTestId(test.getId());
        Measurement stored = templates(MeasurementTypes.AIR_VELOCITY).get(0);
        stored.setProbeId(probe.getId());
        stored.setSampleId(sample.getId());
        new MeasurementDatabaseAdapter(context).insert(stored);
        assertFalse("same manual logging", mustCreate(connected, testProbes, measurements));

        // A unit type differing from the stored measurement's forces a new test; it is restored on
        // the next line.
        logged.get(0).setUnitType(99);
        assertTrue("unit changed", mustCreate(connected, testProbes, measurements));
        logged.get(0).setUnitType(MeasurementTypes.AIR_VELOCITY);
        // An empty logged list also forces a new test. The template is then recreated and
        // re-linked to the probe.
        logged.clear();
        assertTrue("nothing logged", mustCreate(connected, testProbes, measurements));
        logged.addAll(templates(MeasurementTypes.AIR_VELOCITY));
        logged.get(0).setProbeId(probe.getId());

        // The time constant is raised by 5 and then put back, so later checks see the stored value
        // again.
        probeData.setTimeConstSeconds(probeData.getTimeConst() + 5);
        assertTrue("probe setting changed", mustCreate(connected, testProbes, measurements));
        probeData.setTimeConstSeconds(probeData.getTimeConst() - 5);
        // S2 has no stored probe in testProbes; it is removed again afterwards.
        connected.add(vthProbe("S2", 1, 20));
        assertTrue("another probe", mustCreate(connected, testProbes, measurements));
        connected.remove(1);

        // The stored setting now says mode 2 while the test is still mode 1.
        storeSetting(2, 5, 60, false);
        assertTrue("mode changed", mustCreate(connected, testProbes, measurements));
        // Even with the modes matching, a continuous test that already has samples is not
        // continued.
        test.setLoggingMode(2);
        assertTrue("continuous test with samples", mustCreate(connected, testProbes, measurements));
    }

    @org.junit.Test
    public void countdownBeyondTheTimerCapCountsTheWholeDuration() {
        // Remaining seconds from each tick; −1 marks onFinish.
        final List<Integer> ticks = new ArrayList<>();
        // The count is in seconds, as the first tick shows, so the whole duration is over a month.
        CountDownTimerWithSeconds timer = new CountDownTimerWithSeconds(3_000_000) {
            @Override
            public void onTick(int secondsUntilFinish) {
                ticks.add(secondsUntilFinish);
            }

            @Override
            public void onFinish() {
                ticks.add(-1);
            }
        };
        timer.start();
        advance(2000);

        // The first tick covers the full count and the third is two lower after 2 s, so ticks run
        // once a second from the full duration.
        assertTrue(ticks.toString(), ticks.get(0) >= 3_000_000 && ticks.get(2) == ticks.get(0) - 2);
        // The last tick agrees with the timer's own remaining seconds, so no finish was recorded.
        assertEquals(timer.getSecondsUntilFinish(), (int) ticks.get(ticks.size() - 1));
    }
}
