package com.ixrovo.android.data.graph;

import android.support.annotation.Nullable;

import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.GraphStatistics;

import java.util.List;

/**
 * A data source for a graph. Allows providing a viewport that makes it possible for the source to dynamically load
 * slices of data.
 */
public interface GraphDataSource {

	/**
	 * Same -1 value DatabaseDataSource uses for its loaded bounds before anything is loaded.
	 */
	public static int NO_SAMPLES = -1;

  /**
	 * Get a list of GraphDataPoint. GraphDataPoint are set of (timestamp, measurement value) 
	 */
  @Nullable List<GraphDataPoint> getSamples();

  /**
   * @return The start of the time range currently loaded in memory.
   */
  long getMinLoadedSampleMillis();

  /**
   * @return The end of the time range currently loaded in memory.
   */
  long getMaxLoadedSampleMillis();

  /**
   * Informs the data source that the viewport offset has changed so that it can dynamically load a certain range
   * of data.
   */
  public void updateViewport(double viewportOffsetSeconds, double viewportWidthSeconds);

  /**
   * DatabaseDataSource takes the test start time from here to turn viewport seconds into absolute
   * sample millis.
   */
  public GraphStatistics getStatistics();

  /**
	 * Set up listener for receiving updated data
	 */
	public void setOnDataUpdateListener(OnDataUpdateListener listener);

  /**
	 * Get measurement type requested
	 */
  int getMeasurementType();

  /**
	 * Get unit type requested
	 */
  int getUnitType();

  /**
   * The probe whose measurement this source supplies.
   */
  int getProbeId();

  /**
	 * Listener that receives notification every time data is updated asynchronously.
	 */
  public static interface OnDataUpdateListener {
    /**
     * Called when data update completes. Data source can be polled for new data.
     */
    void onDataUpdate();
  }
}
