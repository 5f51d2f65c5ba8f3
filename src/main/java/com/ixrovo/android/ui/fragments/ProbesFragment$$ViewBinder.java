/*
 * Binds the fragment's connect button, probe list and two status texts from the view tree after
 * the base binder has bound its own fields, and nulls them on unbind.
 */
package com.ixrovo.android.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class ProbesFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.ProbesFragment>
    extends com.ixrovo.android.ui.fragments.BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    // The button stays a plain View, so no cast is needed; the other three are cast to the
    // declared field types.
    target.btnConnect = finder.findRequiredView(source, R.id.btn_connect, "field 'btnConnect'");
    target.recyclerView = finder.castView(finder.<View>findRequiredView(source, R.id.recycler_view, "field 'recyclerView'"), R.id.recycler_view, "field 'recyclerView'");
    target.txtStatus = finder.castView(finder.<View>findRequiredView(source, R.id.txt_status, "field 'txtStatus'"), R.id.txt_status, "field 'txtStatus'");
    target.txtAirDensity = finder.castView(finder.<View>findRequiredView(source, R.id.txt_air_density, "field 'txtAirDensity'"), R.id.txt_air_density, "field 'txtAirDensity'");
  }

  @Override public void unbind(T target) {
    // The base fields are cleared first, mirroring bind, where the base fields are bound first.
    super.unbind(target);

    target.btnConnect = null;
    target.recyclerView = null;
    target.txtStatus = null;
    target.txtAirDensity = null;
  }
}
