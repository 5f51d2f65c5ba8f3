/*
 * Binds the five views of one secondary measurement row to a SecondaryMeasureViewHolder through
 * ButterKnife, and nulls them on unbind. Each id is looked up with findRequiredView, so a row
 * layout without one of these ids fails at bind time with the field's name in the message.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class MeasurementsAdapter$SecondaryMeasureViewHolder$$ViewBinder<T extends MeasurementsAdapter.SecondaryMeasureViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_secondary_value, "field 'txtValue'");
    target.txtValue = finder.castView(view, R.id.txt_secondary_value, "field 'txtValue'");
    view = finder.findRequiredView(source, R.id.txt_secondary_unit, "field 'txtUnit'");
    target.txtUnit = finder.castView(view, R.id.txt_secondary_unit, "field 'txtUnit'");
    view = finder.findRequiredView(source, R.id.txt_secondary_correction, "field 'txtSecondaryCorrection'");
    target.txtSecondaryCorrection = finder.castView(view, R.id.txt_secondary_correction, "field 'txtSecondaryCorrection'");
    view = finder.findRequiredView(source, R.id.img_secondary, "field 'imgIcon'");
    target.imgIcon = finder.castView(view, R.id.img_secondary, "field 'imgIcon'");
    // divider is a plain View field, so it is assigned without castView. hideLastDivider in the
    // adapter later looks up this same id directly on the row root.
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    target.divider = view;
  }

  @Override public void unbind(T target) {
    target.txtValue = null;
    target.txtUnit = null;
    target.txtSecondaryCorrection = null;
    target.imgIcon = null;
    target.divider = null;
  }
}
