/*
 * Binds the radio button and label inside one duct-shape group to a RadioHolder and nulls both on
 * unbind; RadioHolder's constructor invokes it with the group view as the search root.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class DuctSetupFragment$RadioHolder$$ViewBinder<T extends DuctSetupFragment.RadioHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radio_button, "field 'radioButton'");
    target.radioButton = finder.castView(view, R.id.radio_button, "field 'radioButton'");
    view = finder.findRequiredView(source, R.id.text_view, "field 'textView'");
    target.textView = finder.castView(view, R.id.text_view, "field 'textView'");
  }

  @Override public void unbind(T target) {
    target.radioButton = null;
    target.textView = null;
  }
}
