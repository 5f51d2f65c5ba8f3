/*
 * Connects the activity's annotated view fields to the views found in the inflated layout, and
 * clears them again on unbind. bind first runs the parent binder, then looks up each required id
 * and casts the view to the field's declared type. A missing id makes findRequiredView fail with
 * an error that names the quoted field. unbind runs the parent step and then sets each of the
 * seven fields to null.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class TargetValueActivity$$ViewBinder<T extends TargetValueActivity> extends BaseActivity$$ViewBinder<T> {
  /**
   * The single local view variable is reused for every lookup, and each cast goes to the type of
   * the field being assigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.txt_primary_measurement_unit, "field 'txtPrimaryMeasurementUnit'");
    target.txtPrimaryMeasurementUnit = finder.castView(view, R.id.txt_primary_measurement_unit, "field 'txtPrimaryMeasurementUnit'");
    view = finder.findRequiredView(source, R.id.switch_show_target, "field 'switchShowTarget'");
    target.switchShowTarget = finder.castView(view, R.id.switch_show_target, "field 'switchShowTarget'");
    view = finder.findRequiredView(source, R.id.txt_target_value_type, "field 'txtTargetValueType'");
    target.txtTargetValueType = finder.castView(view, R.id.txt_target_value_type, "field 'txtTargetValueType'");
    view = finder.findRequiredView(source, R.id.txt_target_value_unit, "field 'txtTargetValueUnit'");
    target.txtTargetValueUnit = finder.castView(view, R.id.txt_target_value_unit, "field 'txtTargetValueUnit'");
    view = finder.findRequiredView(source, R.id.txt_target_range_type, "field 'txtTargetRangeType'");
    target.txtTargetRangeType = finder.castView(view, R.id.txt_target_range_type, "field 'txtTargetRangeType'");
    view = finder.findRequiredView(source, R.id.txt_target_range_unit, "field 'txtTargetRangeUnit'");
    target.txtTargetRangeUnit = finder.castView(view, R.id.txt_target_range_unit, "field 'txtTargetRangeUnit'");
    // The setter group is declared as a plain View, so it is assigned without a cast.
    view = finder.findRequiredView(source, R.id.grp_target_value_setters, "field 'grpTargetValueSetters'");
    target.grpTargetValueSetters = view;
  }

  /**
   * After this runs, the bound fields are null, and any later access to them on the target throws.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.txtPrimaryMeasurementUnit = null;
    target.switchShowTarget = null;
    target.txtTargetValueType = null;
    target.txtTargetValueUnit = null;
    target.txtTargetRangeType = null;
    target.txtTargetRangeUnit = null;
    target.grpTargetValueSetters = null;
  }
}
