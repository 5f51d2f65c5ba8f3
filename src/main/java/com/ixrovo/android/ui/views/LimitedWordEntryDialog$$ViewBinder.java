/*
 * Binds six views of the word entry dialog's layout into the dialog's fields, and clears them
 * again. bind looks up each view by resource id with findRequiredView, which fails when that id is
 * absent from the source, and then castView converts the view to the field's declared type. The
 * quoted field text is only used to name the field in those failures. unbind nulls the same six
 * fields so the dialog no longer holds references to the views.
 */
package com.ixrovo.android.ui.views;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class LimitedWordEntryDialog$$ViewBinder<T extends LimitedWordEntryDialog> implements ButterKnife.ViewBinder<T> {
  /**
   * The source is the inflated dialog view that LimitedWordEntryDialog passes to ButterKnife.bind,
   * so every id here must exist in that layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_limited_word_input_dialog_title, "field 'txtTitle'");
    target.txtTitle = finder.castView(view, R.id.txt_limited_word_input_dialog_title, "field 'txtTitle'");
    view = finder.findRequiredView(source, R.id.txt_limited_word_input_dialog_message, "field 'txtMessage'");
    target.txtMessage = finder.castView(view, R.id.txt_limited_word_input_dialog_message, "field 'txtMessage'");
    view = finder.findRequiredView(source, R.id.grp_edit_holder, "field 'grpEditFieldHolder'");
    target.grpEditFieldHolder = finder.castView(view, R.id.grp_edit_holder, "field 'grpEditFieldHolder'");
    view = finder.findRequiredView(source, R.id.edit_text_input, "field 'editInputField'");
    target.editInputField = finder.castView(view, R.id.edit_text_input, "field 'editInputField'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave'");
    target.btnSave = finder.castView(view, R.id.btn_save, "field 'btnSave'");
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel'");
    target.btnCancel = finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
  }

  /**
   * Releases exactly the fields set in bind; nothing else on the target is touched.
   */
  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtMessage = null;
    target.grpEditFieldHolder = null;
    target.editInputField = null;
    target.btnSave = null;
    target.btnCancel = null;
  }
}
