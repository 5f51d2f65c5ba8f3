/*
 * Fills a settings row holder's title and grpSetting fields with views found by id in the source,
 * casting each one to the field's type. findRequiredView fails with a message naming the field
 * when a view is missing. unbind sets both fields to null so the holder drops its view references.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class SettingsAdapter$SettingViewHolder$$ViewBinder<T extends SettingsAdapter.SettingViewHolder>
                   implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_settings_item, "field 'title'");
    target.title = finder.castView(view, R.id.txt_settings_item, "field 'title'");
    view = finder.findRequiredView(source, R.id.grp_setting, "field 'grpSetting'");
    target.grpSetting = finder.castView(view, R.id.grp_setting, "field 'grpSetting'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.grpSetting = null;
  }
}
