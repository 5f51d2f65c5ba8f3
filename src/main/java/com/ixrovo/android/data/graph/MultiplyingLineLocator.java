/*
 * Chooses vertical grid-line positions spaced a power of two seconds apart. initialize must run
 * first, because it sets the baseline spacing that each call to getVerticalLinesAsSeconds starts
 * from. Each call then doubles or halves that spacing to keep about four to six lines across the
 * width and padding.
 */
package com.ixrovo.android.data.graph;

import android.util.Log;

import java.util.Arrays;

/**
 * Places vertical lines on the times that are powers of two seconds.
 */
public class MultiplyingLineLocator implements VerticalLineLocator {

  public static final int DEFAULT_LINES = 5;
  public static final int MAX_LINES = 6;
  private static final int MIN_LINES = 4;
  private static final String TAG = "MultiplyingLineLocator";
  private double baselineSpacingSeconds;

  public void initialize(double initialViewportWidthSeconds) {
    // Picks the smallest power of two at or above a quarter of the width; for example, width 30
    // gives 7.5, and the loop goes 1, 2, 4, 8, giving 8.
    double desiredSpacing = initialViewportWidthSeconds / MIN_LINES;
    int spacing = 1;
    while (spacing < desiredSpacing) {
      spacing *= 2;
    }
    baselineSpacingSeconds = spacing;
  }

  @Override
  public double[] getVerticalLinesAsSeconds(double viewportOffsetSeconds, double viewportWidthSeconds,
                                            double allPaddingSeconds) {
    double spacingSeconds = baselineSpacingSeconds;
    int lines = getNumberOfLines(viewportWidthSeconds + allPaddingSeconds, spacingSeconds);
    // Spacing is doubled until at most MAX_LINES fit, then halved while below MIN_LINES but never
    // under 1 s. For example, baseline 8 across 80 s gives 10 lines, so it doubles to 16, which
    // gives 5.
    while (lines > MAX_LINES) {
      spacingSeconds *= 2;
      lines = getNumberOfLines(viewportWidthSeconds + allPaddingSeconds, spacingSeconds);
    }

    while (lines < MIN_LINES && spacingSeconds >= 2) {
      spacingSeconds /= 2;
      lines = getNumberOfLines(viewportWidthSeconds + allPaddingSeconds, spacingSeconds);
    }

    // The first line is the multiple of the spacing at or before the offset; offset 13 with
    // spacing 16 gives 0.
    double firstHit = Math.floor(viewportOffsetSeconds / spacingSeconds) * spacingSeconds;
    Log.d(TAG, "First hit: " + firstHit);

    int counter = 0;
    // Lines are added up to and including the first one at or past maxSeconds, so the last line
    // may fall beyond the visible end; the 100-slot buffer is trimmed to the count used.
    double[] positions = new double[100];
    double maxSeconds = viewportOffsetSeconds + viewportWidthSeconds + allPaddingSeconds;
    do {
      double line = firstHit + counter * spacingSeconds;
      positions[counter++] = line;
    } while (positions[counter - 1] < maxSeconds);

    return Arrays.copyOf(positions, counter);
  }

  private static int getNumberOfLines(double widthSeconds, double spacingSeconds) {
    return (int) Math.ceil(widthSeconds / spacingSeconds);
  }
}
