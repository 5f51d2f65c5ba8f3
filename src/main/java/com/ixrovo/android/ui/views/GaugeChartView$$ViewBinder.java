/*
 * Looks up the four child views of the gauge by resource id inside the given source and stores
 * them in the target's package-visible fields. unbind clears the same fields so the target stops
 * holding the views.
 */
package com.ixrovo.android.ui.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class GaugeChartView$$ViewBinder<T extends GaugeChartView> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when no view carries the id, and the quoted field name is used
        // in that error. castView then throws if the view is not of the field's type, so the
        // layout must provide all four views with matching types.
        view = (View) finder.findRequiredView(source, R.id.txt_value, "field 'txtValue'");
        target.txtValue = (TextView) finder.castView(view, R.id.txt_value, "field 'txtValue'");
        view = (View) finder.findRequiredView(source, R.id.txt_unit, "field 'txtUnit'");
        target.txtUnit = (TextView) finder.castView(view, R.id.txt_unit, "field 'txtUnit'");
        view = (View) finder.findRequiredView(source, R.id.txt_offset, "field 'txtOffset'");
        target.txtOffset = (TextView) finder.castView(view, R.id.txt_offset, "field 'txtOffset'");
        view = (View) finder.findRequiredView(source, R.id.img_measurement_unit, "field 'imgMeasurementUnit'");
        target.imgMeasurementUnit = (ImageView) finder.castView(view, R.id.img_measurement_unit, "field 'imgMeasurementUnit'");
    }

    @Override public void unbind(T target) {
        target.txtValue = null;
        target.txtUnit = null;
        target.txtOffset = null;
        target.imgMeasurementUnit = null;
    }
}
