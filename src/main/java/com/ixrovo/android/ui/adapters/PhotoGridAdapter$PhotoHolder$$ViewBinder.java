/*
 * Sets the holder's image field from R.id.image, cast to its type, and coverView from
 * R.id.cover_view as a plain View, throwing if either view is missing. unbind sets both fields
 * back to null.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class PhotoGridAdapter$PhotoHolder$$ViewBinder<T extends PhotoGridAdapter.PhotoHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
    view = finder.findRequiredView(source, R.id.cover_view, "field 'coverView'");
    target.coverView = view;
  }

  @Override
  public void unbind(T target) {
    target.image = null;
    target.coverView = null;
  }
}
