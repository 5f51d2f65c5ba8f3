package com.ixrovo.android.data.graph;

/**
 * Holds logic for when to draw vertical lines in the graph.
 */
public interface VerticalLineLocator {
  /**
   * Positions are on the same seconds axis as viewportOffsetSeconds, and the padding extends the
   * span covered.
   */
  double[] getVerticalLinesAsSeconds(double viewportOffsetSeconds, double viewportWidthSeconds,
                                     double allPaddingSeconds);

}
