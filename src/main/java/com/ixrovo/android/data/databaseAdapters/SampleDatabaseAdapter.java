/*
 * Stores the samples of a test, each a numbered row with a millisecond timestamp, and answers the
 * lookups, counts, deletions and graph queries built on them. Most lookups are raw SQL that forces
 * the test_id index with INDEXED BY, and rows become Sample objects through buildModelFromCursor
 * via the base class. createSampleByTestId numbers each new sample from findSampleCountByTestId.
 * findGraphPoints reads the test's logging mode through TestDatabaseAdapter, then pulls values
 * either sample by sample through MeasurementDatabaseAdapter or with one join on
 * recorded_measurement.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Database Adapter for the Samples table.
 */
public class SampleDatabaseAdapter extends BaseDatabaseAdapter<Sample> implements DatabaseAdapter<Sample>, ModelBuilder<Sample> {
    private static final String TAG = "SampleDatabaseAdapter";

    // Column Names
    public static final String ID = "_id";
    public static final String NUMBER = "number";
    public static final String TIMESTAMP_MILLIS = "timestamp";
    public static final String TEST_ID = "test_id";

    // Samples Table Information
    public static final String DATABASE_TABLE = "samples";
    /**
     * NUMBER is declared TEXT but written and read as an int, so SQLite stores it as text; for
     * example, 3 is stored as '3'. The string argument in number = ? lookups then compares equal
     * to it.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + NUMBER + " TEXT, "
            + TIMESTAMP_MILLIS + " INTEGER, "
            + TEST_ID + " INTEGER, "
            + "FOREIGN KEY(" + TEST_ID + ") REFERENCES tests(" + ID + ") ON DELETE CASCADE"
            + ");";
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
    public static final String TEST_ID_INDEX = "sample_test_id_index";
    /**
     * INDEXED BY in the raw queries below makes SQLite refuse to prepare a statement when this
     * index does not exist, so CREATE_TEST_ID_INDEX must run before any of them.
     */
    public static final String CREATE_TEST_ID_INDEX = "CREATE INDEX " + TEST_ID_INDEX + " ON " + DATABASE_TABLE + "(" + TEST_ID + ");";
    public static final String DROP_TEST_ID_INDEX = "DROP INDEX IF EXISTS " + TEST_ID_INDEX;


    /**
     * Kept so findGraphPoints can open the test and measurement adapters on the same context.
     */
    private Context context;
    public SampleDatabaseAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public List<Sample> findByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        String rawQuery = "SELECT * FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX + " WHERE " + TEST_ID + " = ?";
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);
        return super.buildModelsFromCursorAndClose(cursor);
    }

    /**
     * When no sample matches, this returns a fresh empty Sample instead of null, so callers cannot
     * detect a miss with a null check. When several samples share the number, it returns the first
     * one.
     */
    public Sample findByTestIdSampleNumber(int testId, int sampleNumber) {
        String[] selectionArgs = new String[]{String.valueOf(testId), String.valueOf(sampleNumber)};
        String rawQuery = "SELECT * FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX + " WHERE " + TEST_ID + " = ? "
                + "AND " + NUMBER + " = ?";
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);
        List<Sample> samples = super.buildModelsFromCursorAndClose(cursor);
        Sample sample = new Sample();
        if (samples.size() > 0) {
            sample = samples.get(0);
        }
        return sample;
    }

    public Sample findCurrentSampleByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        // The current sample is the row with the largest _id, normally the one inserted last. The
        // method returns null when the test has no samples.
        String rawQuery = "SELECT * FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX + " WHERE " + TEST_ID + "=? "
                + "ORDER BY " + ID + " DESC LIMIT 1";
        Cursor cursor = rawQuery(rawQuery, selectionArgs);
        List<Sample> samples = buildModelsFromCursorAndClose(cursor);
        if(samples.size() < 1) {
            return null;
        }
        return samples.get(0);
    }

    public Sample createSampleByTestId(int testId) {
        Sample sample = new Sample();
        sample.setTestId(testId);
        // Numbers start at zero and follow the row count: with samples 0, 1 and 2 already stored
        // the count is 3, so the new sample gets number 3.
        sample.setNumber(findSampleCountByTestId(testId));
        super.insert(sample);
        return sample;
    }

    public int findSampleCountByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        String rawQuery = "SELECT COUNT(*) FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX + " WHERE " + TEST_ID + "=?";
        Cursor cursor = rawQuery(rawQuery, selectionArgs);
        int count = 0;
        // A null or empty result leaves the count at 0, and any cursor that exists is closed
        // either way.
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    public void deleteByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        super.delete(TEST_ID + "=?", selectionArgs);
    }

    /**
     * Both the test and the number are matched, because numbering restarts at zero for each test.
     */
    public void deleteByNumber(int testId, int sampleNumber) {
        String[] selectionArgs = new String[]{String.valueOf(testId), String.valueOf(sampleNumber)};
        super.delete(TEST_ID + "=? AND " + NUMBER + "=?", selectionArgs);
    }

    /**
     * Deletes every sample of the test whose timestamp is still 0, not just one;
     * removeEmptySamplesByTestId uses the same condition.
     */
    public void deleteBlankSampleByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        super.delete(TEST_ID + "=? AND " + TIMESTAMP_MILLIS + " = 0", selectionArgs);
    }

    public void deleteSampleBySampleId(int sampleId) {
        String[] selectionArgs = new String[]{String.valueOf(sampleId)};
        super.delete(ID + "=?", selectionArgs);
    }

    public void removeEmptySamplesByTestId(int testId) {
        String[] selectionArgs = {String.valueOf(testId)};
        super.delete(TEST_ID + "=? AND " + TIMESTAMP_MILLIS + " = 0", selectionArgs);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public Sample buildModelFromCursor(Cursor cursor) {
        Sample sample = null;
        if (cursor != null) {
            sample = new Sample();
            sample.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            sample.setNumber(cursor.getInt(cursor.getColumnIndexOrThrow(NUMBER)));
            sample.setTimestampMillis(cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_MILLIS)));
            sample.setTestId(cursor.getInt(cursor.getColumnIndexOrThrow(TEST_ID)));
        }
        return sample;
    }

    @Override
    public ContentValues buildModelContentValues(Sample sample) {
        ContentValues contentValues = new ContentValues();
        if(sample.getId() > 0) {
            contentValues.put(ID, sample.getId());
        }
        contentValues.put(NUMBER, sample.getNumber());
        contentValues.put(TIMESTAMP_MILLIS, sample.getTimestampMillis());
        contentValues.put(TEST_ID, sample.getTestId());
        return contentValues;
    }

    /**
     * Pages through a test's samples by time. rangeSize and offset are written into the SQL as
     * integers, so rangeSize 20 and offset 40 return the 41st to 60th sample, newest first when
     * reverse is true.
     */
    public List<Sample> findRangedByTestId(int testId, int rangeSize, int offset, boolean reverse) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        String order = " ASC";
        if(reverse) {
            order = " DESC";
        }
        String rawQuery = "SELECT * FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX
                + " WHERE " + TEST_ID + " = ?"
                + " ORDER BY " + TIMESTAMP_MILLIS + order
                + " LIMIT " + rangeSize
                + " OFFSET " + offset;
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);
        return super.buildModelsFromCursorAndClose(cursor);
    }

    public List<GraphDataPoint> findGraphPoints(int testId, int probeId, int measurementTypeId, long startTime, long endTime) {
        TestDatabaseAdapter testAdapter = new TestDatabaseAdapter(context);
        Test test = testAdapter.findTestById(testId);
        List<GraphDataPoint> points = new ArrayList<>();

        // Logging mode 1: take the first matching measurement of each sample in range
        if(test.getLoggingMode() == 1) {
            MeasurementDatabaseAdapter measurementAdapter = new MeasurementDatabaseAdapter(context);
            // Samples arrive in ascending timestamp order within the inclusive range. The break
            // keeps only the first measurement returned for each sample, so a sample with no match
            // adds no point.
            for(Sample sample: findByTestIdRanged(testId, startTime, endTime)) {
                for(Measurement measurement: measurementAdapter.findBySampleIdProbeType(sample.getId(), probeId, measurementTypeId)) {
                    GraphDataPoint point = new GraphDataPoint(sample.getNumber(), (float) measurement.getValue(), sample.getTimestampMillis());
                    points.add(point);
                    break;
                }
            }
        }
        else {
            // Any other logging mode uses one join, which yields a point for every matching
            // measurement. A sample holding two measurements of the same probe and type therefore
            // gives two points with the same number and timestamp. Both time bounds are inclusive.
            String rawQuery = "SELECT number, timestamp, meas.value"
                    + " FROM " + DATABASE_TABLE + " AS sample"
                    + " JOIN recorded_measurement AS meas ON sample." + ID + "=meas.sample_id"
                    + " WHERE " + TEST_ID + "=? AND meas.probe_id=? AND meas.measurement_type=?"
                    + " AND sample." + TIMESTAMP_MILLIS + ">=? AND sample." + TIMESTAMP_MILLIS + "<=?"
                    + " ORDER BY sample." + TIMESTAMP_MILLIS + " ASC";
            String[] whereArgs = {String.valueOf(testId), String.valueOf(probeId), String.valueOf(measurementTypeId), String.valueOf(startTime), String.valueOf(endTime)};
            Cursor cursor = rawQuery(rawQuery, whereArgs);
            if(cursor.moveToFirst()) {
                do {
                    int number = cursor.getInt(cursor.getColumnIndexOrThrow(NUMBER));
                    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_MILLIS));
                    // The value is read as a float to fit GraphDataPoint, so precision beyond
                    // single precision is dropped, as with the cast in the mode 1 branch.
                    float value = cursor.getFloat(cursor.getColumnIndexOrThrow("value"));
                    GraphDataPoint point = new GraphDataPoint(number, value, timestamp);
                    points.add(point);
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        return points;
    }

    /**
     * Helper for the mode 1 graph path; both ends of the time range are inclusive and results are
     * sorted oldest first.
     */
    private List<Sample> findByTestIdRanged(int testId, long startTime, long endTime) {
        String[] selectionArgs = new String[]{String.valueOf(testId), String.valueOf(startTime), String.valueOf(endTime)};
        String rawQuery = "SELECT * FROM " + DATABASE_TABLE + " INDEXED BY " + TEST_ID_INDEX
                + " WHERE " + TEST_ID + " = ? AND " + TIMESTAMP_MILLIS + " >= ? AND " + TIMESTAMP_MILLIS + " <= ? "
                + "ORDER BY " + TIMESTAMP_MILLIS + " ASC";
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);
        return super.buildModelsFromCursorAndClose(cursor);
    }

    public long findLatestTimestampByTestIdMillis(int testId) {
        // -1 means the test has no samples or no cursor came back. Blank samples with timestamp 0
        // still count, so a test holding only those returns 0. With timestamps 1000 and 5000
        // stored, the descending order and limit of 1 give 5000.
        long timestamp = -1;
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        Cursor cursor = query(new String[]{TIMESTAMP_MILLIS}, TEST_ID + "=?", selectionArgs, TIMESTAMP_MILLIS + " DESC", "1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        }
        return timestamp;
    }
}
