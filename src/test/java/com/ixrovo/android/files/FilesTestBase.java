package com.ixrovo.android.files;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Photo;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.models.User;

import org.junit.Before;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Signs a user in with the export and graph flags, writes tests through the app's own adapters and opens the data
 * files tab of the main screen. Background tasks run on the calling thread, so every step has finished when a
 * click returns and the main looper is idle.
 */
abstract class FilesTestBase extends AppTestBase {

    static final int VELOCITY = 1;
    static final int TEMPERATURE = 2;
    static final int FT_PER_MIN = 1;
    static final int FAHRENHEIT = 4;

    User user;

    @Before
    public void signInWithTasksInline() {
        runTasksInline();
        user = signIn(fullLicense(3));
    }

    /** The list's row views from top to bottom. */
    static List<View> rows(Activity main) {
        RecyclerView list = dataFilesList(main);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Names of the listed tests, top to bottom. */
    static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main)) {
            names.add(text(row, R.id.txt_test_name));
        }
        return names;
    }

    static View row(Activity main, String name) {
        for (View row : rows(main)) {
            if (text(row, R.id.txt_test_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a view and lets what it started finish. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** A test of the signed-in user, named and started as given, logged continuously at 1 s. */
    Test newTest(String name, long startMillis) {
        TestDatabaseAdapter adapter = new TestDatabaseAdapter(context);
        Test test = adapter.createByUserId(user.getId(), name, false);
        test.setStartTimeMillis(startMillis);
        test.setLoggingMode(2);
        test.setSampleIntervalSeconds(1);
        adapter.update(test);
        return test;
    }

    Probe newProbe(Test test, String alias, String serial) {
        Probe probe = new Probe();
        probe.setTestId(test.getId());
        probe.setAlias(alias);
        probe.setSerial(serial);
        probe.setModel("AP800");
        probe.setHandleModel("9565");
        probe.setHandleSerial("H" + serial);
        probe.setTimeConstantSeconds(1);
        new ProbeDatabaseAdapter(context).insert(probe);
        return probe;
    }

    /** One sample at the given time; values are (probe, type, unit, value) quadruples. */
    Sample newSample(Test test, long timeMillis, Object... values) {
        SampleDatabaseAdapter samples = new SampleDatabaseAdapter(context);
        Sample sample = samples.createSampleByTestId(test.getId());
        sample.setTimestampMillis(timeMillis);
        samples.update(sample);
        MeasurementDatabaseAdapter measurements = new MeasurementDatabaseAdapter(context);
        for (int i = 0; i < values.length; i += 4) {
            Measurement measurement = measurement(((Probe) values[i]).getId(), (Integer) values[i + 1],
                    (Integer) values[i + 2], ((Number) values[i + 3]).doubleValue());
            measurement.setSampleId(sample.getId());
            measurements.insert(measurement);
        }
        return sample;
    }

    Photo newPhoto(Test test, java.io.File file) {
        Photo photo = new Photo();
        photo.setTestId(test.getId());
        photo.setFileName(file.getAbsolutePath());
        new PhotoDatabaseAdapter(context).insert(photo);
        return photo;
    }
}
