/*
 * Attaches the five views of a settings list row to a SettingViewHolder and later lets them go.
 * bind looks up each view id in the source through the Finder as a required view, then casts it to
 * the type of the holder's field. The quoted field name goes along with each lookup so that a
 * failure can name the field. unbind clears the same five fields, so the holder stops referencing
 * the row's views.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class UnitsAdapter$SettingViewHolder$$ViewBinder<T extends UnitsAdapter.SettingViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is paired with a cast to the field's declared type, here a TextView.
    view = (View) finder.findRequiredView(source, R.id.txt_settings_item, "field 'label'");
    target.label = finder.<TextView>castView(view, R.id.txt_settings_item, "field 'label'");
    view = (View) finder.findRequiredView(source, R.id.txt_settings_subtitle, "field 'subtitle'");
    target.subtitle = finder.<TextView>castView(view, R.id.txt_settings_subtitle, "field 'subtitle'");
    view = (View) finder.findRequiredView(source, R.id.txt_value, "field 'value'");
    target.value = finder.<TextView>castView(view, R.id.txt_value, "field 'value'");
    view = (View) finder.findRequiredView(source, R.id.radio_btn, "field 'radioButton'");
    target.radioButton = finder.<RadioButton>castView(view, R.id.radio_btn, "field 'radioButton'");
    view = (View) finder.findRequiredView(source, R.id.grp_setting, "field 'grpContainer'");
    target.grpContainer = finder.<ViewGroup>castView(view, R.id.grp_setting, "field 'grpContainer'");
  }

  @Override
  public void unbind(T target) {
    // Mirrors bind field for field; a field added to bind also needs clearing here.
    target.label = null;
    target.subtitle = null;
    target.value = null;
    target.radioButton = null;
    target.grpContainer = null;
  }
}
