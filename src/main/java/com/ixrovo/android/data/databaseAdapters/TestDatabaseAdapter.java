/*
 * Manages the tests table and the per-user test-number counters stored in the users table. New
 * tests get generated names such as "Test ID 6" or "Duct Traverse 3". resolveNewTestNumber reads
 * the user's counter through findRecentTestNumberByUserId and skips numbers whose name is already
 * taken. createByUserId then inserts the test and writes the chosen number back to the counter,
 * moving on to the next number on a constraint error. findNextTestName runs the same number search
 * without inserting. The delete paths either clear a test's child rows while keeping the test,
 * decrement the counter and delete the test, or delete all of a user's tests.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.DuplicateTestNameException;

import java.util.List;

public class TestDatabaseAdapter extends BaseDatabaseAdapter<Test> implements DatabaseAdapter<Test>, ModelBuilder<Test> {

    private static final String TAG = "TestDatabaseAdapter";
    /**
     * Generated names are a prefix plus the number. Changing a prefix means names created earlier
     * no longer collide in testNameExist.
     */
    private static final String TEST_NAME_INIT = "Test ID ";
    private static final String TEST_DUCT_TRAVERSE_NAME_INIT = "Duct Traverse ";
    public static final String DATABASE_TABLE = "tests";


    /**
     * is_duct holds 0 or 1 and splits a user's tests into two separately numbered sequences.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " (" +
            TestDatabaseAdapter.ID + " INTEGER PRIMARY KEY, " +
            TestDatabaseAdapter.NAME + " TEXT," +
            TestDatabaseAdapter.COMMENT + " TEXT," +
            TestDatabaseAdapter.START_TIME + " INTEGER," +
            TestDatabaseAdapter.LOGGING_MODE+" INTEGER," +
            TestDatabaseAdapter.SAMPLE_INTERVAL_SECONDS + " INTEGER," +
            TestDatabaseAdapter.TEST_LENGTH_SECONDS + " INTEGER," +
            TestDatabaseAdapter.USER_ID + " INTEGER," +
            TestDatabaseAdapter.IS_DUCT_TEST + " INTEGER);";

    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String COMMENT = "comment";
    public static final String START_TIME = "start_time";

    public static final String SAMPLE_INTERVAL_SECONDS = "sample_interval";
    public static final String TEST_LENGTH_SECONDS = "test_length";
    public static final String LOGGING_MODE = "logging_mode";
    public static final String USER_ID = "user_id";

    public static final String IS_DUCT_TEST = "is_duct";

     public TestDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public Test buildModelFromCursor(Cursor cursor) {
        Test test = null;
        if (cursor != null) {
            test = new Test();
            test.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            test.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
            test.setComment(cursor.getString(cursor.getColumnIndexOrThrow(COMMENT)));
            test.setStartTimeMillis(cursor.getLong(cursor.getColumnIndexOrThrow(START_TIME)));
            test.setSampleIntervalSeconds(cursor.getInt(cursor.getColumnIndexOrThrow(SAMPLE_INTERVAL_SECONDS)));
            test.setTestLengthSeconds(cursor.getInt(cursor.getColumnIndexOrThrow(TEST_LENGTH_SECONDS)));
            test.setLoggingMode(cursor.getInt(cursor.getColumnIndexOrThrow(LOGGING_MODE)));
            test.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(USER_ID)));
            test.setIsDuctTest(cursor.getInt(cursor.getColumnIndexOrThrow(IS_DUCT_TEST)) == 1);
        }
        return test;
    }

    @Override
    public ContentValues buildModelContentValues(Test test) {
        ContentValues values = new ContentValues();
        if (test.getId() > 0) {
            values.put(ID, test.getId());
        }
        values.put(NAME, test.getName());
        values.put(COMMENT, test.getComment());
        values.put(START_TIME, test.getStartTimeMillis());
        values.put(SAMPLE_INTERVAL_SECONDS, test.getSampleIntervalSeconds());
        values.put(TEST_LENGTH_SECONDS, test.getTestLengthSeconds());
        values.put(LOGGING_MODE, test.getLoggingMode());
        values.put(USER_ID, test.getUserId());
        // The Boolean is stored as 1 or 0, which is what the is_duct = 0 and = 1 filters in the
        // queries below compare against.
        values.put(IS_DUCT_TEST, test.isDuctTest());
        return values;
    }

    /**
     * Sorted by ascending _id. Returns null rather than an empty list when the user has no tests,
     * so callers must check for null.
     */
    public List<Test> findByUserId(int userId) {
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = query(null, USER_ID + "=?",selectionArgs, ID, null);
        List<Test> allTests = super.buildModelsFromCursorAndClose(cursor);


        return allTests.size() < 1 ? null : allTests;

    }

    public Test createByUserId(int userId, boolean isDuctTest) {
        // Public entry point; the search for a free number starts at attempt 0.
        return createByUserId(userId, 0, isDuctTest);
    }

    public Test createByUserId(int userId, String testName, boolean isDuctTest) {

        // The test is first created under a generated name, so the user's counter advances as for
        // any new test. It is then renamed and saved. The supplied name is not passed through
        // testNameExist.
        Test test = createByUserId(userId, 0, isDuctTest);
        test.setName(testName);
        super.update(test);
        return test;

    }

    // Retries with the next test number if the insert hits a constraint violation
    private Test createByUserId(int userId, int attemptCounter, boolean isDuctTest) {

        // The attempt counter offsets the base number. Example: counter 5 and attempt 0 tries 6;
        // if "Test ID 6" is taken, resolveNewTestNumber moves on to 7.
        int recentTestNumber = resolveNewTestNumber(userId, attemptCounter, isDuctTest);
        Test test = new Test();
        test.setUserId(userId);
        test.setIsDuctTest(isDuctTest);
        String testName = buildNewNameByTestNumber(recentTestNumber, isDuctTest);

        test.setName(testName);
        test.setStartTimeMillis(System.currentTimeMillis());

        try {
            super.insert(test);
            // The counter is written only after the insert succeeds, so a failed insert leaves the
            // user's counter unchanged.
            updateRecentTestNumberByUser(userId, recentTestNumber, isDuctTest);
        } catch (SQLiteConstraintException e) {
            // Each retry starts the number search one step further. Nothing here limits how many
            // times this recursion can repeat.
            test = createByUserId(userId, attemptCounter + 1, isDuctTest);
        }
        return test;
    }

    public void updateTestName(Test updatedTest) throws DuplicateTestNameException {

        // The test's own row counts as a match, so renaming a test to its current name also
        // throws.
        if (testNameExist(updatedTest.getName(), updatedTest.getUserId())) {
            throw new DuplicateTestNameException();
        }

        String[] selectionArgs = {updatedTest.getName(), String.valueOf(updatedTest.getId())};
        String query = "UPDATE " + DATABASE_TABLE + " SET " + NAME + "=? WHERE " + ID + "=?";
        // The cursor is moved once before closing so the statement gets stepped. The UPDATE yields
        // no rows, so nothing is read from it.
        Cursor cursor = rawQuery(query, selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    private boolean testNameExist(String newTestName, int userId) {
        String[] selectionArgs = {newTestName, String.valueOf(userId)};
        // COUNT(*) always returns one row. The = comparison uses SQLite's default case-sensitive
        // collation, unlike findTestByName's NOCASE, so "test id 6" does not count as a duplicate
        // of "Test ID 6".
        String query = "SELECT COUNT(*) FROM " + DATABASE_TABLE + " WHERE " + NAME + "=? AND " + USER_ID + "=?";

        Cursor cursor = rawQuery(query, selectionArgs);
        int counter = 0;
        // A null or empty cursor leaves counter at 0, so the name is treated as free.
        if (cursor != null && cursor.moveToFirst()) {
            counter = cursor.getInt(0);
            cursor.close();
        }

        return counter > 0;
    }

    private void updateRecentTestNumberByUser(int userId, int recentTestNumber, boolean isDuctTraverse) {
        String[] selectionArgs = {String.valueOf(recentTestNumber), String.valueOf(userId)};
        // Duct traverse and ordinary tests each have their own counter column in users.
        final String testNumColumn = isDuctTraverse ? UserDatabaseAdapter.RECENT_DUCT_TRAVERSE_TEST_NUMBER : UserDatabaseAdapter.RECENT_TEST_NUMBER;
        String query = "UPDATE " + UserDatabaseAdapter.DATABASE_TABLE + " SET " +
                testNumColumn + "=? WHERE " +
                UserDatabaseAdapter.ID + "=?";

        Cursor cursor = rawQuery(query, selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    public Test findLastTestByUserId(int userId) {
        String[] selectionArgs = {String.valueOf(userId)};
        // Picks the non-duct test with the highest _id for the user.
        Cursor cursor = query(null, USER_ID + "=? AND " + IS_DUCT_TEST  + " = 0 ", selectionArgs, ID + " DESC", "1");

        List<Test> lastTestList = buildModelsFromCursorAndClose(cursor);
        return lastTestList.size() < 1 ? null : lastTestList.get(0);
    }

    public Test findTestById(int testId){
        String[] selectionArgs = {String.valueOf(testId)};
        // _id is unique, so the ordering and limit do not change which test is returned.
        Cursor cursor = query(null, ID + "=?", selectionArgs, ID + " DESC", "1");

        List<Test> lastTestList = buildModelsFromCursorAndClose(cursor);
        return lastTestList.size() < 1 ? null : lastTestList.get(0);
    }

    public Test findTestByName(int userId, String testName) {
        String[] selectionArgs = {String.valueOf(userId), String.valueOf(testName)};
        // NOCASE applies to the name comparison, so a search for "test id 6" finds "Test ID 6".
        Cursor cursor = query(null, USER_ID + "=? AND " + NAME + "=? COLLATE NOCASE ", selectionArgs, NAME + " DESC", "1");
        List<Test> Tests = buildModelsFromCursorAndClose(cursor);
        return Tests.size() < 1 ? null : Tests.get(0);
    }

    private int findRecentTestNumberByUserId(int userId,  boolean isDuctTraverse) {
        String[] selectionArgs = {String.valueOf(userId)};
        final String testNumberColumn = isDuctTraverse ? UserDatabaseAdapter.RECENT_DUCT_TRAVERSE_TEST_NUMBER : UserDatabaseAdapter.RECENT_TEST_NUMBER;
        // The join produces one row per test of the requested kind, each carrying the same user
        // counter. If the user has no test of that kind, there is no row and 0 is returned.
        // Example: a stored duct counter of 4 with every duct test deleted gives 0, so the next
        // name is "Duct Traverse 1". The 1 or 0 is inlined as a literal rather than bound.
        final String query = "SELECT " + UserDatabaseAdapter.DATABASE_TABLE + "." + testNumberColumn + " FROM " +
                UserDatabaseAdapter.DATABASE_TABLE + " INNER JOIN " + DATABASE_TABLE + " ON " +
                DATABASE_TABLE + "." + USER_ID + " = " +
                UserDatabaseAdapter.DATABASE_TABLE + "." + UserDatabaseAdapter.ID + " AND " +
                UserDatabaseAdapter.DATABASE_TABLE + "." + UserDatabaseAdapter.ID + "=? WHERE " + DATABASE_TABLE + "." + IS_DUCT_TEST +
                " = " + ( isDuctTraverse?1:0 );
        Cursor cursor = rawQuery(query, selectionArgs);

        int recentTestNumber = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recentTestNumber = cursor.getInt(0);
            }
            cursor.close();
        }

        return recentTestNumber;
    }

    public String findNextTestName(int userID, boolean isDuctTest ){
        // Returns the name the next created test would get, without inserting anything or touching
        // the counter.
        return findNextTestName(userID, 0, isDuctTest);
    }

    /**
     * Deletes the test's rows in samples, probes, photos and duct_traverse_test_log. The test row
     * itself is kept, with its comment blanked and is_duct reset to 0. If any statement throws,
     * the error is only logged. endTransaction without setTransactionSuccessful then rolls back
     * all five statements, and the caller is not told.
     */
    public void deleteAllRelatedData(int testId) {
        String[] selection = {String.valueOf(testId)};
        SQLiteDatabase db = getDatabaseInstance().getDatabase();

        db.beginTransaction();
        try {
            db.delete("samples", "test_id=?", selection);
            db.delete("probes", "test_id=?", selection);
            db.delete("photos", "test_id=?", selection);
            db.delete("duct_traverse_test_log", "test_id=?", selection);
            ContentValues cv = new ContentValues();
            cv.put(COMMENT, "");
            cv.put(IS_DUCT_TEST, 0);
            db.update(TestDatabaseAdapter.DATABASE_TABLE, cv, ID + "=?", selection);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Log.e(TAG, "Error deleting test data", exception);
        } finally {
            db.endTransaction();
        }
    }


    private String findNextTestName(int userID,  int currentAttemptCounter, boolean isDuctTest) {

        String nextTestName;

        // This uses the same arithmetic as resolveNewTestNumber; the two must stay in step or the
        // previewed name will differ from the one a new test receives.
        int nextRecentTestNumber = findRecentTestNumberByUserId(userID, isDuctTest) + currentAttemptCounter + 1;
        nextTestName = buildNewNameByTestNumber(nextRecentTestNumber, isDuctTest);
        if(testNameExist(nextTestName, userID)){
            nextTestName = findNextTestName(userID, currentAttemptCounter + 1, isDuctTest);
        }

        return nextTestName;

    }



    private int resolveNewTestNumber(int userId, int currentAttemptCounter, boolean isDuctTest) {

        // Example: counter 5 with "Test ID 6" and "Test ID 7" both taken recurses twice and
        // returns 8.
        int nextRecentTestNumber = findRecentTestNumberByUserId(userId, isDuctTest) + currentAttemptCounter + 1;
        String testName = buildNewNameByTestNumber(nextRecentTestNumber, isDuctTest);
        if(testNameExist(testName, userId)){
            nextRecentTestNumber = resolveNewTestNumber(userId, currentAttemptCounter + 1, isDuctTest);
        }

        return nextRecentTestNumber;

    }

    private String buildNewNameByTestNumber(int recentTestNumber, boolean isDuctTest){
        // Example: (6, false) gives "Test ID 6" and (3, true) gives "Duct Traverse 3".
        return (isDuctTest ? TEST_DUCT_TRAVERSE_NAME_INIT : TEST_NAME_INIT) + recentTestNumber;
    }

    public void deleteTestAndUpdateRecentTestNumber(int currentUserId, int currentTestId, boolean isDuctTraverse) {

        String [] selectionArgs = {String.valueOf(currentUserId)};
        String testNumberColumn = isDuctTraverse ? UserDatabaseAdapter.RECENT_DUCT_TRAVERSE_TEST_NUMBER : UserDatabaseAdapter.RECENT_TEST_NUMBER;
        // The counter drops by one whichever of the user's tests is deleted, e.g. 7 becomes 6.
        // Deleting the newest test therefore lets its number be generated again.
        String query = "UPDATE " + UserDatabaseAdapter.DATABASE_TABLE + " SET " +
                        testNumberColumn + "=" + testNumberColumn + "-1" +
                        " WHERE " + UserDatabaseAdapter.ID + "=?";

        Cursor cursor = rawQuery(query, selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }

        // Only the tests row is removed here; the rows that deleteAllRelatedData clears in other
        // tables are left in place.
        super.delete(currentTestId);

    }

    public void deleteAllByUserId(int currentUserId) {

        String [] selectionArgs = {String.valueOf(currentUserId)};
        // Removes every test row of the user; the counters in users are not changed.
        delete(USER_ID + "=?", selectionArgs);

    }

    public List<Test> findAllAvailableTests(int attachedTestId, int currentUserId){
        String [] selectionArgs = {String.valueOf(attachedTestId), String.valueOf(currentUserId)};
        // The correlated subquery excludes any test that has a samples row. Example:
        // attachedTestId 12 and user 3 give user 3's non-duct tests other than 12 that have no
        // samples, newest first.
        String query = "SELECT * FROM " + TestDatabaseAdapter.DATABASE_TABLE + " WHERE " + DATABASE_TABLE + "." + ID +
                   " NOT IN ( SELECT samples.test_id" +
                   " FROM samples" +
                       " WHERE " + DATABASE_TABLE + "." + TestDatabaseAdapter.ID +
                        "=samples.test_id )" +
                   " AND " + DATABASE_TABLE + "." + ID + "<>? AND " + DATABASE_TABLE + "." + USER_ID + "=?" + " AND " +
                DATABASE_TABLE + "." + IS_DUCT_TEST + "=0" + " ORDER BY " + DATABASE_TABLE + "." + ID + " DESC";

        Cursor cursor = rawQuery(query, selectionArgs);
        return buildModelsFromCursorAndClose(cursor);

    }
}
