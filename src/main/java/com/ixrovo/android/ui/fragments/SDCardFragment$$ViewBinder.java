/*
 * Wires the fragment's two text views and two buttons into its fields and routes button clicks to
 * its handlers. bind runs the parent binder first, and unbind runs the parent's unbind and then
 * clears the same four fields, so the fragment keeps no view references after teardown.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class SDCardFragment$$ViewBinder<T extends SDCardFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.txt_contains_data, "field 'txtContainsData'");
    target.txtContainsData = finder.castView(view, R.id.txt_contains_data, "field 'txtContainsData'");
    view = finder.findRequiredView(source, R.id.txt_can_be_downloaded, "field 'txtCanBeDownloaded'");
    target.txtCanBeDownloaded = finder.castView(view, R.id.txt_can_be_downloaded, "field 'txtCanBeDownloaded'");
    // If the layout lacks this view, findRequiredView fails here instead of leaving the field
    // null. The description string names the field and the method in that error.
    view = finder.findRequiredView(source, R.id.btn_download, "field 'btnDownload' and method 'onDownloadClicked'");
    target.btnDownload = view;
    // The debouncing listener ignores a click that follows too quickly, so a fast double tap calls
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onDownloadClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_delete, "field 'btnDelete' and method 'onDeleteClicked'");
    target.btnDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onDeleteClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Runs after the parent's unbind and clears only the fields this binder set.
    target.txtContainsData = null;
    target.txtCanBeDownloaded = null;
    target.btnDownload = null;
    target.btnDelete = null;
  }
}
