/*
 * Binds the six view fields of a ProbeAdapter.ViewHolder to views looked up by id in a row through
 * ButterKnife's Finder, and clears them again in unbind. Each lookup is required, so the row
 * layout must hold every id. The four text fields are cast to TextView, while grpConnectDisconnect
 * and progress_bar are kept as plain View references.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class ProbeAdapter$ViewHolder$$ViewBinder<T extends ProbeAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grp_connect_disconnect, "field 'grpConnectDisconnect'");
    target.grpConnectDisconnect = view;
    view = finder.findRequiredView(source, R.id.txt_connect_disconnect, "field 'txtConnectDisconnect'");
    target.txtConnectDisconnect = finder.castView(view, R.id.txt_connect_disconnect, "field 'txtConnectDisconnect'");
    view = finder.findRequiredView(source, R.id.txt_probe_alias, "field 'txtProbeAlias'");
    target.txtProbeAlias = finder.castView(view, R.id.txt_probe_alias, "field 'txtProbeAlias'");
    view = finder.findRequiredView(source, R.id.txt_probe_model, "field 'txtProbeModel'");
    target.txtProbeModel = finder.castView(view, R.id.txt_probe_model, "field 'txtProbeModel'");
    view = finder.findRequiredView(source, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    target.txtProbeSerial = finder.castView(view, R.id.txt_probe_serial, "field 'txtProbeSerial'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progress_bar'");
    target.progress_bar = view;
  }

  @Override
  public void unbind(T target) {
    // Drops the same six references that bind set, so the holder no longer points at the row's
    // views; bind must run again before the fields are used.
    target.grpConnectDisconnect = null;
    target.txtConnectDisconnect = null;
    target.txtProbeAlias = null;
    target.txtProbeModel = null;
    target.txtProbeSerial = null;
    target.progress_bar = null;
  }
}
