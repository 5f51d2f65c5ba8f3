/*
 * Fills a header holder's txtHeader field with the view found by id txt_header, cast to the
 * field's type, and clears the field again in unbind.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class TestIdAdapter$HeaderViewHolder$$ViewBinder<T extends TestIdAdapter.HeaderViewHolder>
                   implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_header, "field 'txtHeader'");
    target.txtHeader = finder.castView(view, R.id.txt_header, "field 'txtHeader'");
  }

  @Override
  public void unbind(T target) {
    target.txtHeader = null;
  }
}
