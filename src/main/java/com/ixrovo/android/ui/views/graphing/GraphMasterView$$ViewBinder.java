/*
 * Connects the child views of a GraphMasterView layout to that view's package-visible fields. bind
 * looks up nine views by resource id in the source and casts each to its field's type, and unbind
 * sets the same nine fields back to null.
 */
package com.ixrovo.android.ui.views.graphing;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

// Generated code from Butter Knife. Do not modify!
public class GraphMasterView$$ViewBinder<T extends com.ixrovo.android.ui.views.graphing.GraphMasterView> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup carries a description naming the field, which appears in the error raised
   * when that id is missing from the inflated layout. Each found view is then cast to the declared
   * type of its field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.graph_view_a, "field 'graphViewA'");
    target.graphViewA = finder.castView(view, R.id.graph_view_a, "field 'graphViewA'");
    view = finder.findRequiredView(source, R.id.graph_view_b, "field 'graphViewB'");
    target.graphViewB = finder.castView(view, R.id.graph_view_b, "field 'graphViewB'");
    view = finder.findRequiredView(source, R.id.graph_scale_a, "field 'graphScaleViewA'");
    target.graphScaleViewA = finder.castView(view, R.id.graph_scale_a, "field 'graphScaleViewA'");
    view = finder.findRequiredView(source, R.id.graph_scale_b, "field 'graphScaleViewB'");
    target.graphScaleViewB = finder.castView(view, R.id.graph_scale_b, "field 'graphScaleViewB'");
    view = finder.findRequiredView(source, R.id.time_line_view, "field 'timelineView'");
    target.timelineView = finder.castView(view, R.id.time_line_view, "field 'timelineView'");
    view = finder.findRequiredView(source, R.id.horizontal_lines_view, "field 'horizontalLinesView'");
    target.horizontalLinesView = finder.castView(view, R.id.horizontal_lines_view, "field 'horizontalLinesView'");
    view = finder.findRequiredView(source, R.id.vertical_lines_view, "field 'verticalLinesView'");
    target.verticalLinesView = finder.castView(view, R.id.vertical_lines_view, "field 'verticalLinesView'");
    // The progress bar field is typed as a plain View, so it is assigned without a cast.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.point_selector_view, "field 'pointSelectorView'");
    target.pointSelectorView = finder.castView(view, R.id.point_selector_view, "field 'pointSelectorView'");
  }

  /**
   * Clears every field that bind set, so the target holds no child views after unbinding.
   */
  @Override public void unbind(T target) {
    target.graphViewA = null;
    target.graphViewB = null;
    target.graphScaleViewA = null;
    target.graphScaleViewB = null;
    target.timelineView = null;
    target.horizontalLinesView = null;
    target.verticalLinesView = null;
    target.progressBar = null;
    target.pointSelectorView = null;
  }
}
