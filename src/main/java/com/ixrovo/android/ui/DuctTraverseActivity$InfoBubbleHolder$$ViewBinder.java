/*
 * Fills the six view fields of a DuctTraverseActivity.InfoBubbleHolder (flow value and unit text,
 * top and bottom insertion text, top and bottom duct depth images) from views found under the
 * source passed to bind, and clears them again in unbind.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

/**
 * Binds one info bubble's views inside the bubble group passed to the holder's constructor, so
 * the top and bottom bubbles can use the same ids.
 */
public class DuctTraverseActivity$InfoBubbleHolder$$ViewBinder<T extends com.ixrovo.android.ui.DuctTraverseActivity.InfoBubbleHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, so a missing id fails at once with the quoted field
   * name; castView then casts the view to the field's type before it is stored.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_flow_value, "field 'txtFlowValue'");
    target.txtFlowValue = finder.castView(view, R.id.txt_flow_value, "field 'txtFlowValue'");
    view = finder.findRequiredView(source, R.id.txt_flow_unit, "field 'txtFlowUnit'");
    target.txtFlowUnit = finder.castView(view, R.id.txt_flow_unit, "field 'txtFlowUnit'");
    view = finder.findRequiredView(source, R.id.txt_insertion_top, "field 'txtInsertionTop'");
    target.txtInsertionTop = finder.castView(view, R.id.txt_insertion_top, "field 'txtInsertionTop'");
    view = finder.findRequiredView(source, R.id.txt_insertion_bottom, "field 'txtInsertionBottom'");
    target.txtInsertionBottom = finder.castView(view, R.id.txt_insertion_bottom, "field 'txtInsertionBottom'");
    view = finder.findRequiredView(source, R.id.img_duct_depth_top, "field 'imgDuctDepthTop'");
    target.imgDuctDepthTop = finder.castView(view, R.id.img_duct_depth_top, "field 'imgDuctDepthTop'");
    view = finder.findRequiredView(source, R.id.img_duct_depth_bottom, "field 'imgDuctDepthBottom'");
    target.imgDuctDepthBottom = finder.castView(view, R.id.img_duct_depth_bottom, "field 'imgDuctDepthBottom'");
  }

  /**
   * Clears exactly the six fields that bind sets, so the holder keeps no reference to the bubble's
   * views after unbinding.
   */
  @Override public void unbind(T target) {
    target.txtFlowValue = null;
    target.txtFlowUnit = null;
    target.txtInsertionTop = null;
    target.txtInsertionBottom = null;
    target.imgDuctDepthTop = null;
    target.imgDuctDepthBottom = null;
  }
}
