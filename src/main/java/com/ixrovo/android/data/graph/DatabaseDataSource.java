/*
 * Supplies graph points for one test, probe and measurement type, loading from the sample database
 * only a time window around the visible viewport. updateViewport computes that window and calls
 * startLoading when it falls outside the range already loaded. startLoading runs a background
 * task, or, if one is already running, records the newest window to load afterwards. The task's
 * onPostExecute records the loaded bounds and calls finishLoading, which swaps in the list,
 * notifies the listener and starts any deferred load. A listener must be set before the first load
 * finishes, because finishLoading calls it without a check.
 */
package com.ixrovo.android.data.graph;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.GraphStatistics;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A database-backed dynamically-loading graph datasource.
 */
public class DatabaseDataSource implements GraphDataSource {

  private static final String TAG = "DatabaseDataSource";

  private int testId;
  private int probeId;
  private int measurementType;
  private int unitType;
  /**
   * -1 marks that nothing is loaded yet, so the range check in updateViewport fails for any window
   * ending after -1.
   */
  private long currentMinSampleMillis = -1;
  private long currentMaxSampleMillis = -1;
  ArrayList<GraphDataPoint> data;

  private SampleDatabaseAdapter databaseAdapter;

  private OnDataUpdateListener listener;

  private GraphStatistics statistics;

  /**
   * At most one load task runs at a time; requests made while it runs overwrite
   * lastMin/lastMaxSampleMillis, so only the newest one is loaded next.
   */
  private boolean isLoading;
  private boolean wasLoadingDeferred;
  private long lastMinSampleMillis;
  private long lastMaxSampleMillis;

  public DatabaseDataSource(Context context, Test test, Measurement measurement, GraphStatistics statistics) {
    this.testId = test.getId();
    this.probeId = measurement.getProbeId();
    this.measurementType = measurement.getMeasurementType();
    this.unitType = measurement.getUnitType();
    this.statistics = statistics;
    this.data = new ArrayList<>();
    this.databaseAdapter = new SampleDatabaseAdapter(context);
  }


  @Nullable @Override public synchronized List<GraphDataPoint> getSamples() {
    return data;
  }

  @Override public synchronized long getMinLoadedSampleMillis() {
    return currentMinSampleMillis;
  }

  @Override public synchronized long getMaxLoadedSampleMillis() {
    return currentMaxSampleMillis;
  }

  @Override public void updateViewport(double viewportOffsetSeconds, double viewportWidthSeconds) {
    Log.d(TAG, "Offset:" + viewportOffsetSeconds + "sec Width:" + viewportWidthSeconds + "sec, test start:" + statistics.getTestStartMillis());

    final double widthMillis = viewportWidthSeconds * 1000;

    // Load a window twice the viewport width, starting half a width before the viewport.
    long minSampleMillis =
            (long) Math.floor(statistics.getTestStartMillis() + viewportOffsetSeconds * 1000 - widthMillis / 2);
    long maxSampleMillis = (long) Math.ceil(minSampleMillis + 2 * widthMillis);

    // Nothing is reloaded while the new window lies entirely inside the loaded one.
    if (minSampleMillis >= currentMinSampleMillis
            && maxSampleMillis <= currentMaxSampleMillis) {
      return;
    }

    startLoading(minSampleMillis, maxSampleMillis);
  }

  private void startLoading(long minSampleMillis, long maxSampleMillis) {
    lastMinSampleMillis = minSampleMillis;
    lastMaxSampleMillis = maxSampleMillis;
    if (isLoading) {
      wasLoadingDeferred = true;
      Log.d(TAG, "Loading requested while loading is in progress, deferred.");
    } else {
      Log.d(TAG, String.format("Loading samples %s to %s.", new Date(minSampleMillis).toString(),
              new Date(maxSampleMillis).toString()));
      isLoading = true;
      wasLoadingDeferred = false;
      new AutoAsyncTask<Void, Void, Void>(true) {

        ArrayList<GraphDataPoint> newData;

        @Override protected Void doInBackground(Void... params) {
          long startMillis = System.currentTimeMillis();

          // Values are rounded on the background thread so that the UI thread receives finished
          // points.
          newData = new ArrayList<>(databaseAdapter.findGraphPoints(testId, probeId, measurementType, minSampleMillis,
                  maxSampleMillis));

          Log.d(TAG, "doInBackground: new Data - samples.size = " + newData.size() + "; min = " + minSampleMillis + "; " +
                  "max = " + maxSampleMillis);

          for (GraphDataPoint graphDataPoint : newData) {
            float newMeasurement = (float) MeasurementUtils.getRoundedMeasurement(graphDataPoint.getMeasurementValue(),
                    getMeasurementType(), getUnitType());
            graphDataPoint.setMeasurementValue(newMeasurement);
          }
          long endMillis = System.currentTimeMillis();
          long elapsed = endMillis - startMillis;
          Log.v(TAG, String.format("Loaded %d samples in %dms.", newData.size(), elapsed));
          return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
          super.onPostExecute(aVoid);
          // The recorded bounds are the requested window, not the first and last timestamps
          // actually returned.
          currentMaxSampleMillis = maxSampleMillis;
          currentMinSampleMillis = minSampleMillis;
          if (newData.size() > 1) {
            Log.d(TAG, "Minimum loaded timestamp: " + newData.get(0).getTimestampMillis());
            Log.d(TAG, "Maximum loaded timestamp: " + newData.get(newData.size() - 1).getTimestampMillis());
          }
          finishLoading(newData);
          // Clears the task's reference now that finishLoading owns the list.
          newData = null;
        }
      };
    }
  }

  /**
   * Synchronized like the getters, so readers never see data while it is being replaced. isLoading
   * is cleared before a deferred startLoading, so that call launches a new task instead of
   * deferring again.
   */
  private synchronized void finishLoading(ArrayList<GraphDataPoint> newData) {
    this.data = newData;
    isLoading = false;
    listener.onDataUpdate();
    if (wasLoadingDeferred) {
      startLoading(lastMinSampleMillis, lastMaxSampleMillis);
    }
  }

  @Override public synchronized void setOnDataUpdateListener(OnDataUpdateListener listener) {
    this.listener = listener;
  }

  @Override public synchronized GraphStatistics getStatistics() {
    return this.statistics;
  }

  @Override public int getMeasurementType() {
    return this.measurementType;
  }

  @Override public int getUnitType() {
    return this.unitType;
  }

  @Override public int getProbeId() {
    return probeId;
  }


}
