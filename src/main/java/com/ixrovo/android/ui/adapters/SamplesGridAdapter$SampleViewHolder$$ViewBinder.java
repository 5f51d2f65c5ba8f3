/*
 * Binds the four fields of a SamplesGridAdapter.SampleViewHolder to views looked up by id in a row
 * through ButterKnife's Finder, casting each to its field type, and nulls them again in unbind.
 * Each lookup is required, so the row layout must contain all four ids, with scroller an
 * ObservableHorizontalScrollView and grp_row_container a ViewGroup for the casts to succeed.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.views.ObservableHorizontalScrollView;

public class SamplesGridAdapter$SampleViewHolder$$ViewBinder<T extends SamplesGridAdapter.SampleViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scroller, "field 'scroller'");
    target.scroller = finder.castView(view, R.id.scroller, "field 'scroller'");
    view = finder.findRequiredView(source, R.id.txt_row_header, "field 'txtRowHeader'");
    target.txtRowHeader = finder.castView(view, R.id.txt_row_header, "field 'txtRowHeader'");
    view = finder.findRequiredView(source, R.id.txt_sample_number, "field 'txtSampleNumber'");
    target.txtSampleNumber = finder.castView(view, R.id.txt_sample_number, "field 'txtSampleNumber'");
    view = finder.findRequiredView(source, R.id.grp_row_container, "field 'grpRowContainer'");
    target.grpRowContainer = finder.castView(view, R.id.grp_row_container, "field 'grpRowContainer'");
  }

  @Override
  public void unbind(T target) {
    target.scroller = null;
    target.txtRowHeader = null;
    target.txtSampleNumber = null;
    target.grpRowContainer = null;
  }
}
