/*
 * Declares a duct drawing whose measurement points can be selected, stepped through and marked
 * filled. It has constants for the top and bottom point and for rectangular and circular shapes. A
 * listener reports when a drag starts and each selected point by section, point and index.
 */
package com.ixrovo.android.ui.views;

import android.graphics.PointF;

public interface DuctView {
    public static final int TOP_POINT = 1;
    public static final int BOTTOM_POINT = 2;
    public static final int RECTANGULAR = 1;
    public static final int CIRCULAR = 2;
    public interface OnPointSelectedListener {
        void onDragStarted();
        void onPointSelected(final int section, final int point, final int index);
    }

    void setOnPointSelectedListener(final OnPointSelectedListener onPointSelectedListener);
    void setEnabled(final boolean enabled);
    void setFirstPointSelected();
    void setNextPointSelected();
    void setPointSelected(final int section, final int point);
    /**
     * Takes a row and column, whereas the other point methods take a section and point.
     */
    void setPointFilled(final int row, final int column);
    int getPointsCount();
    PointF getPointSelected();
    boolean isPointFilled(final int section, final int point);
}
