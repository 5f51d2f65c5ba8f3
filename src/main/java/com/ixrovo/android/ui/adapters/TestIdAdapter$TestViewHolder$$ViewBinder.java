/*
 * Fills a test row holder's five fields from views found by id in the source. Four of them are
 * cast to their field types. viewPaperclip is kept as a plain View. A missing view fails with a
 * message naming the field. unbind sets every field back to null.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class TestIdAdapter$TestViewHolder$$ViewBinder<T extends TestIdAdapter.TestViewHolder>
                   implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_test_name, "field 'txtTestName'");
    target.txtTestName = finder.castView(view, R.id.txt_test_name, "field 'txtTestName'");
    // The txtTestDate field is bound to the view with id txt_sample_date.
    view = finder.findRequiredView(source, R.id.txt_sample_date, "field 'txtTestDate'");
    target.txtTestDate = finder.castView(view, R.id.txt_sample_date, "field 'txtTestDate'");
    view = finder.findRequiredView(source, R.id.txt_test_samples_num, "field 'txtTestSamplesCount'");
    target.txtTestSamplesCount = finder.castView(view, R.id.txt_test_samples_num, "field 'txtTestSamplesCount'");
    view = finder.findRequiredView(source, R.id.img_paperclip, "field 'viewPaperclip'");
    // The field is typed as View, so the found view is assigned without a cast.
    target.viewPaperclip = view;
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.checkbox, "field 'checkbox'");
  }

  @Override
  public void unbind(T target) {
    target.txtTestName = null;
    target.txtTestDate = null;
    target.txtTestSamplesCount = null;
    target.viewPaperclip = null;
    target.checkbox = null;
  }
}
