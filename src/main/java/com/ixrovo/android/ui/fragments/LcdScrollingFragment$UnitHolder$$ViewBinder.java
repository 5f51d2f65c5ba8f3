/*
 * Fills the four view fields of a measurement row holder from an inflated row, and clears them
 * again. bind resolves each view by id through the finder, which treats every one as required, and
 * casts it to the field's type. unbind sets the same four fields back to null, so the holder drops
 * its view references. Unlike the fragment binder, no superclass binder is involved.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class LcdScrollingFragment$UnitHolder$$ViewBinder<T extends LcdScrollingFragment.UnitHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.img_measurement_icon, "field 'imgIcon'");
    target.imgIcon = finder.castView(view, R.id.img_measurement_icon, "field 'imgIcon'");
    view = finder.findRequiredView(source, R.id.txt_measurement_type, "field 'txtType'");
    target.txtType = finder.castView(view, R.id.txt_measurement_type, "field 'txtType'");
    view = finder.findRequiredView(source, R.id.check_measurement, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.check_measurement, "field 'checkBox'");
    view = finder.findRequiredView(source, R.id.grp_measurement_row, "field 'grpRow'");
    target.grpRow = finder.castView(view, R.id.grp_measurement_row, "field 'grpRow'");
  }

  @Override public void unbind(T target) {
    target.imgIcon = null;
    target.txtType = null;
    target.checkBox = null;
    target.grpRow = null;
  }
}
