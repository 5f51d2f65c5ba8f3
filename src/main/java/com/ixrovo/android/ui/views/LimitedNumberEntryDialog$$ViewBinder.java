/*
 * Finds the dialog's seven views by resource id inside the given source and assigns them to the
 * target's fields, including the title and message TextViews under the dialog_user_limit ids.
 * unbind nulls the same seven fields. Each lookup throws when the id is missing, and each cast
 * throws when the view has a different type, so the layout must contain all seven with matching
 * types.
 */
package com.ixrovo.android.ui.views;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class LimitedNumberEntryDialog$$ViewBinder<T extends LimitedNumberEntryDialog> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // source is the view the dialog passes to ButterKnife.bind(this, view), so the searches
        // run in that inflated layout and not in the dialog window, which does not yet have it as
        // content.
        view = (View) finder.findRequiredView(source, R.id.grp_value, "field 'grpValue'");
        target.grpValue = (TextInputLayout) finder.castView(view, R.id.grp_value, "field 'grpValue'");
        view = (View) finder.findRequiredView(source, R.id.btn_ok, "field 'btnOK'");
        target.btnOK = (Button) finder.castView(view, R.id.btn_ok, "field 'btnOK'");
        view = (View) finder.findRequiredView(source, R.id.edit_value, "field 'editValue'");
        target.editValue = (EditText) finder.castView(view, R.id.edit_value, "field 'editValue'");
        view = (View) finder.findRequiredView(source, R.id.btn_reset, "field 'btnReset'");
        target.btnReset = (Button) finder.castView(view, R.id.btn_reset, "field 'btnReset'");
        view = (View) finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel'");
        target.btnCancel = (Button) finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
        view = (View) finder.findRequiredView(source, R.id.dialog_user_limit_title, "field 'txtTitle'");
        target.txtTitle = (TextView) finder.castView(view, R.id.dialog_user_limit_title, "field 'txtTitle'");
        view = (View) finder.findRequiredView(source, R.id.dialog_user_limit_message, "field 'txtMessage'");
        target.txtMessage = (TextView) finder.castView(view, R.id.dialog_user_limit_message, "field 'txtMessage'");
    }

    /**
     * After this runs, any listener that touches these fields would hit null, so unbinding belongs
     * after the dialog's views are no longer used.
     */
    @Override
    public void unbind(T target) {
        target.grpValue = null;
        target.btnOK = null;
        target.editValue = null;
        target.btnReset = null;
        target.btnCancel = null;
        target.txtTitle = null;
        target.txtMessage = null;
    }
}
