/*
 * Connects DuctSetupFragment's view fields and tap handlers to views in the inflated layout, and
 * clears those fields again on unbind. bind runs the parent binder first. It then looks up each
 * view by id and casts it to the field's type. The four size rows for height, width, diameter and
 * cross section also get listeners that call the fragment's matching handler methods. The three
 * shape groups get no listener here, because the fragment attaches those itself in initListeners.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class DuctSetupFragment$$ViewBinder<T extends DuctSetupFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Runs the parent binder before any lookup here; everything below binds only fields declared
    // on DuctSetupFragment.
    super.bind(finder, target, source);

    // One local is reused for every lookup. findRequiredView fails with the quoted description
    // when the id is absent from source, and castView fails when the view is not of the field's
    // type.
    View view;
    view = finder.findRequiredView(source, R.id.grp_rectangular, "field 'radioRectangular'");
    target.radioRectangular = finder.castView(view, R.id.grp_rectangular, "field 'radioRectangular'");
    view = finder.findRequiredView(source, R.id.grp_circular, "field 'radioCircular'");
    target.radioCircular = finder.castView(view, R.id.grp_circular, "field 'radioCircular'");
    view = finder.findRequiredView(source, R.id.grp_area, "field 'radioArea'");
    target.radioArea = finder.castView(view, R.id.grp_area, "field 'radioArea'");
    view = finder.findRequiredView(source, R.id.grp_duct_height, "field 'grpDuctHeight' and method 'onSetHeightSelected'");
    target.grpDuctHeight = finder.castView(view, R.id.grp_duct_height, "field 'grpDuctHeight'");
    // ButterKnife's debouncing listener drops a second tap that arrives before the first has been
    // handled, so a quick double tap calls onSetHeightSelected once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSetHeightSelected();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_duct_height_title, "field 'txtDuctHeightTitle'");
    target.txtDuctHeightTitle = finder.castView(view, R.id.txt_duct_height_title, "field 'txtDuctHeightTitle'");
    view = finder.findRequiredView(source, R.id.txt_duct_height_value, "field 'txtDuctHeightValue'");
    target.txtDuctHeightValue = finder.castView(view, R.id.txt_duct_height_value, "field 'txtDuctHeightValue'");
    // Same pattern as the height row: a tap on the width row calls onSetWidthSelected.
    view = finder.findRequiredView(source, R.id.grp_duct_width, "field 'grpDuctWidth' and method 'onSetWidthSelected'");
    target.grpDuctWidth = finder.castView(view, R.id.grp_duct_width, "field 'grpDuctWidth'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSetWidthSelected();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_duct_width_title, "field 'txtDuctWidthTitle'");
    target.txtDuctWidthTitle = finder.castView(view, R.id.txt_duct_width_title, "field 'txtDuctWidthTitle'");
    view = finder.findRequiredView(source, R.id.txt_duct_width_value, "field 'txtDuctWidthValue'");
    target.txtDuctWidthValue = finder.castView(view, R.id.txt_duct_width_value, "field 'txtDuctWidthValue'");
    view = finder.findRequiredView(source, R.id.grp_duct_diameter, "field 'grpDuctDiameter' and method 'OnDiameterSelected'");
    target.grpDuctDiameter = finder.castView(view, R.id.grp_duct_diameter, "field 'grpDuctDiameter'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.OnDiameterSelected();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_duct_diameter_title, "field 'txtDuctDiameterTitle'");
    target.txtDuctDiameterTitle = finder.castView(view, R.id.txt_duct_diameter_title, "field 'txtDuctDiameterTitle'");
    view = finder.findRequiredView(source, R.id.txt_duct_diameter_value, "field 'txtDuctDiameterValue'");
    target.txtDuctDiameterValue = finder.castView(view, R.id.txt_duct_diameter_value, "field 'txtDuctDiameterValue'");
    // Same pattern again, this time for the cross-section row, whose tap calls
    // onCrossSectionSelected.
    view = finder.findRequiredView(source, R.id.grp_duct_cross_section, "field 'grpDuctCrossSection' and method 'onCrossSectionSelected'");
    target.grpDuctCrossSection = finder.castView(view, R.id.grp_duct_cross_section, "field 'grpDuctCrossSection'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCrossSectionSelected();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_duct_cross_section_title, "field 'txtDuctCrossSectionTitle'");
    target.txtDuctCrossSectionTitle = finder.castView(view, R.id.txt_duct_cross_section_title, "field 'txtDuctCrossSectionTitle'");
    view = finder.findRequiredView(source, R.id.txt_duct_cross_section_value, "field 'txtDuctCrossSectionValue'");
    target.txtDuctCrossSectionValue = finder.castView(view, R.id.txt_duct_cross_section_value, "field 'txtDuctCrossSectionValue'");
    // The divider and the progress bar are only shown or hidden, so they are stored as plain View
    // with no cast.
    view = finder.findRequiredView(source, R.id.divider_duct_setup_width_height, "field 'dividerWidthHeight'");
    target.dividerWidthHeight = view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    // The parent unbinds first. The fields nulled below are exactly the set that bind assigned, so
    // the fragment keeps no reference to these views after unbind.
    super.unbind(target);

    target.radioRectangular = null;
    target.radioCircular = null;
    target.radioArea = null;
    target.grpDuctHeight = null;
    target.txtDuctHeightTitle = null;
    target.txtDuctHeightValue = null;
    target.grpDuctWidth = null;
    target.txtDuctWidthTitle = null;
    target.txtDuctWidthValue = null;
    target.grpDuctDiameter = null;
    target.txtDuctDiameterTitle = null;
    target.txtDuctDiameterValue = null;
    target.grpDuctCrossSection = null;
    target.txtDuctCrossSectionTitle = null;
    target.txtDuctCrossSectionValue = null;
    target.dividerWidthHeight = null;
    target.progressBar = null;
  }
}
