/*
 * Loads the logged-in user's tests for a list screen, optionally narrowed by search words, and
 * keeps the result for later calls. getScreenData builds it once through getTestIdList. That
 * method assembles one SQL query over tests LEFT JOINed to probes, binding the user id and then
 * the filter words in placeholder order, and turns each row into a ScreenTestId with
 * buildModelFromCursor. populateRelatedProbes then runs one more query per test to attach its
 * probes. The database handle and user id are read once, in the constructor.
 */
package com.ixrovo.android.data.databaseAdapters.joins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.ModelBuilder;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.ui.screenModels.ScreenTestId;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class TestIdListScreenDataJoinAdapter extends BaseScreenData<TestIdListScreenDataJoinAdapter.Data, ScreenTestId>
        implements ModelBuilder<ScreenTestId> {

  private static final String TAG = "TestIdListScreenData";
  private SQLiteDatabase database;
  private int userId;
  private Data data;

  public static final String TEST_ID_ID = "test_id_id";
  public static final String TEST_ID_NAME = "test_id_name";
  public static final String SAMPLES_COUNT = "samples_count";
  public static final String TEST_DATE = "test_date";
  public static final String COMMENT = "comment";
  public static final String IS_PHOTO_ATTACHED = "is_photo_attached";

  public TestIdListScreenDataJoinAdapter(Context context) {
    DatabaseInstance databaseInstance = DatabaseInstance.getInstance(context);
    database = databaseInstance.getDatabase();
    userId = UserPrefs.getLoggedInUser(context).getId();
  }

  @Override public Data getScreenData(String filter) {
    // Once built, the cached Data is returned on every later call, whatever filter is passed.
    if (data == null) {
      List<ScreenTestId> testIds = getTestIdList(filter);
      data = new Data(testIds);
    }
    return data;
  }

  private List<ScreenTestId> getTestIdList(String filter) {
    // Bound arguments in placeholder order: the user id fills "tests.user_id = ?", and buildFilter
    // appends the LIKE arguments after it.
    List<String> query = new ArrayList<>();
    query.add(String.valueOf(userId));
    String[] filters = {};

    // A null or empty filter leaves filters empty, so no filter clause is added; "ab cd" splits
    // into the two words "ab" and "cd".
    if (filter != null && filter.length() > 0) {
      filters = filter.split(" ");
    }

    // Build the query.
    StringBuilder queryBuilder = new StringBuilder();
    // DISTINCT is needed because the LEFT JOIN yields one row per probe, so a test with three
    // probes would otherwise be listed three times. The LEFT JOIN keeps tests that have no probes,
    // and the joined probe columns are used only by the filter. The counts come from correlated
    // subqueries, and only samples with a timestamp above zero are counted.
    queryBuilder.append("SELECT DISTINCT ")
            .append("tests.name AS " + TEST_ID_NAME)
            .append(", tests._id AS " + TEST_ID_ID)
            .append(", (SELECT COUNT(*) FROM samples WHERE samples.test_id=tests._id AND samples.timestamp > 0) AS " + SAMPLES_COUNT)
            .append(", tests.start_time AS " + TEST_DATE)
            .append(", (SELECT COUNT(*) FROM photos WHERE photos.test_id=tests._id) AS " + IS_PHOTO_ATTACHED)
            .append(", tests.comment AS " + COMMENT)
            .append(" FROM tests")
            .append(" LEFT JOIN probes")
            .append(" ON tests._id = probes.test_id")
            .append(" WHERE tests.user_id = ?");

    if (filters.length > 0) {
      queryBuilder.append(buildFilter(filters, query));
    }

    // Newest start time first; tests with the same start time are ordered by name, descending.
    queryBuilder
            .append(" ORDER BY tests.start_time DESC")
            .append(", tests.name DESC");

    // Execute the query.
    Cursor cursor = database.rawQuery(queryBuilder.toString(), query.toArray(new String[0]));

    List<ScreenTestId> values = buildModelsFromCursorAndClose(cursor);
    populateRelatedProbes(values);
    return values;
  }


  /**
   * Runs one query per test, so the cost grows with the number of listed tests.
   */
  private void populateRelatedProbes(List<ScreenTestId> values) {

    for (ScreenTestId testId : values) {

      String[] query = { String.valueOf(testId.getTestIdId()) };
      String command = "SELECT * FROM probes WHERE test_id=?";

      Cursor cursor = database.rawQuery(command, query);

      testId.setProbes(buildProbesFromCursorAndClose(cursor));

      // buildProbesFromCursorAndClose closes the cursor only when it has rows, so this call also
      // covers an empty result.
      cursor.close();
    }
  }

  private List<Probe> buildProbesFromCursorAndClose(Cursor cursor) {
    List<Probe> models = new ArrayList<>();

    // A null or empty cursor gives an empty list.
    if (cursor != null && cursor.moveToFirst()) {
      do {

        Probe model = new Probe();
        // getColumnIndexOrThrow throws IllegalArgumentException if the probes table lacks the
        // named column.
        model.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        model.setSerial(cursor.getString(cursor.getColumnIndexOrThrow("serial")));
        model.setModel(cursor.getString(cursor.getColumnIndexOrThrow("model")));
        model.setAlias(cursor.getString(cursor.getColumnIndexOrThrow("alias")));
        model.setTestId(cursor.getInt(cursor.getColumnIndexOrThrow("test_id")));
        model.setTimeConstantSeconds(cursor.getInt(cursor.getColumnIndexOrThrow("time_constant")));

        models.add(model);
      } while (cursor.moveToNext());

      cursor.close();
    }

    return models;
  }

  // Appends one bound LIKE argument per placeholder, in placeholder order.
  private String buildFilter(String[] filters, List<String> args) {
    // For ["ab", "cd"] this builds four OR groups over name, comment, probe alias and probe
    // serial, giving eight placeholders and the arguments "%ab%", "%cd%" repeated four times. A
    // test matches if any word appears in any of these columns. The caller adds this only when
    // filters is non-empty.
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append(" AND ( ");
    for (int i = 0; i < filters.length; i++) {
      queryBuilder.append(TEST_ID_NAME + " LIKE ?");
      args.add("%" + filters[i] + "%");
      if (i != filters.length - 1) {
        queryBuilder.append(" OR ");
      }
    }

    queryBuilder.append(" OR ");
    for (int i = 0; i < filters.length; i++) {
      queryBuilder
              .append(COMMENT + " LIKE ?");
      args.add("%" + filters[i] + "%");
      if (i != filters.length - 1) {
        queryBuilder.append(" OR ");
      }
    }

    queryBuilder.append(" OR ");
    for (int i = 0; i < filters.length; i++) {
      queryBuilder
              .append("probes.alias LIKE ?");
      args.add("%" + filters[i] + "%");
      if (i != filters.length - 1) {
        queryBuilder.append(" OR ");
      }
    }

    queryBuilder.append(" OR ");
    for (int i = 0; i < filters.length; i++) {
      queryBuilder
              .append("probes.serial LIKE ?");
      args.add("%" + filters[i] + "%");
      if (i != filters.length - 1) {
        queryBuilder.append(" OR ");
      }
    }
    queryBuilder.append(" )");
    return queryBuilder.toString();
  }

  public static class Data {
    List<ScreenTestId> screenTestIds;

    public Data(List<ScreenTestId> screenTestIds) {
      this.screenTestIds = screenTestIds;
    }

    public List<ScreenTestId> getScreenTestIds() {
      return screenTestIds;
    }
  }

  /**
   * Returns null for a null cursor; otherwise it reads the column aliases set in getTestIdList.
   */
  @Override public ScreenTestId buildModelFromCursor(Cursor cursor) {
    ScreenTestId model = null;
    if (cursor != null) {
      model = new ScreenTestId();

      model.setTestIdId(cursor.getInt(cursor.getColumnIndexOrThrow(TEST_ID_ID)));
      model.setTestIdName(cursor.getString(cursor.getColumnIndexOrThrow(TEST_ID_NAME)));
      model.setSamplesCount(cursor.getInt(cursor.getColumnIndexOrThrow(SAMPLES_COUNT)));
      model.setTestDateMillis(cursor.getLong(cursor.getColumnIndexOrThrow(TEST_DATE)));

      // && binds tighter than ||, so this is true when at least one photo exists or the comment is
      // non-null and non-empty. For example, 0 photos with comment "" gives false, and 0 photos
      // with comment "x" gives true.
      model.setHasAttachment(cursor.getInt(cursor.getColumnIndexOrThrow(IS_PHOTO_ATTACHED)) != 0
              || cursor.getString(cursor.getColumnIndexOrThrow(COMMENT)) != null
              && cursor.getString(cursor.getColumnIndexOrThrow(COMMENT)).length() != 0);

      model.setComment(cursor.getString(cursor.getColumnIndexOrThrow(COMMENT)));
    }
    return model;
  }

}
