/*
 * Feeds an AdapterView with probe rows that show alias, model and serial number plus a connect
 * control whose look follows each ProbeData's connection status. getView reuses a row's ViewHolder
 * stored as the view tag, fills the texts and sets a click that passes the item to the
 * ConnectionStatusListener according to the status read at bind time. setProbes merges the probes
 * from ProbeHolder with a caller-supplied list by serial number, updateProbe swaps in a newer
 * instance of an entry already shown, and sortProbesList moves connected probes to the top.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProbeAdapter extends BaseAdapter {

    private final ConnectionStatusListener listener;
    /**
     * Rows in display order; setProbes, updateProbe and sortProbesList change this list in place,
     * and getCount and getItem read it directly.
     */
    private ArrayList<ProbeData> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public ProbeAdapter(Context context, ConnectionStatusListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProbeData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the hash of the device address, so every item needs a non-null address;
        // two addresses with equal hashes give equal ids.
        return getItem(position).getDeviceAddress().hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With no row to recycle, a new row is inflated and its ViewHolder is stored as the tag,
        // which the cast below relies on for recycled rows as well.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_probe_connect, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        final ProbeData item = getItem(position);
        final int connectionStatus = item.getConnectionStatus();
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // A null alias, model or serial falls back to fixed placeholder text, so a recycled row
        // never keeps the previous probe's values.
        holder.txtProbeAlias.setText(item.getDeviceAlias() != null ? item.getDeviceAlias() : "VTHCharlie");
        holder.txtProbeModel.setText(item.getModel() != null ? item.getModel() : "VTH-A");
        holder.txtProbeSerial.setText(item.getSerialNumber() != null ? item.getSerialNumber() : "ACB1254646");

        // A new listener is set on each bind and uses connectionStatus as read here: 0 asks to
        // connect, 1 asks to disconnect, and any other value, such as 2, asks for neither.
        // notifyDataSetChanged then rebinds the rows from the items' current status.
        holder.grpConnectDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionStatus == 0) {
                    listener.onConnectClicked(item);
                } else if (connectionStatus == 1) {
                    listener.onDisconnectClicked(item);
                }
                changeConnectStyle(holder, connectionStatus);
                notifyDataSetChanged();
            }
        });

        changeConnectStyle(holder, connectionStatus);

        return convertView;
    }

    /**
     * Status 1 shows the Disconnect label on a grey background with bold texts; every other status
     * uses normal texts and a transparent background, after which 2 shows only the progress bar
     * and any other value shows the Connect label.
     */
    private void changeConnectStyle(ViewHolder holder, int connectionStatus) {
        if (connectionStatus == 1) {
            holder.txtConnectDisconnect.setText(R.string.disconnect);
            holder.txtConnectDisconnect.setVisibility(View.VISIBLE);
            holder.progress_bar.setVisibility(View.INVISIBLE);
            holder.txtProbeAlias.setTypeface(null, Typeface.BOLD);
            holder.txtProbeModel.setTypeface(null, Typeface.BOLD);
            holder.txtProbeSerial.setTypeface(null, Typeface.BOLD);
            holder.txtConnectDisconnect.setBackgroundColor(context.getResources().getColor(R.color.grey_e0));
        } else {
            holder.txtProbeAlias.setTypeface(null, Typeface.NORMAL);
            holder.txtProbeModel.setTypeface(null, Typeface.NORMAL);
            holder.txtProbeSerial.setTypeface(null, Typeface.NORMAL);
            holder.txtConnectDisconnect.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            if (connectionStatus == 2) {
                holder.txtConnectDisconnect.setVisibility(View.INVISIBLE);
                holder.progress_bar.setVisibility(View.VISIBLE);
            } else {
                holder.txtConnectDisconnect.setVisibility(View.VISIBLE);
                holder.progress_bar.setVisibility(View.INVISIBLE);
                holder.txtConnectDisconnect.setText(R.string.connect);
            }
        }
    }

    public void sortProbesList() {
        // Collections.sort is stable, so probes keep their relative order within the connected
        // group and within the disconnected group.
        Collections.sort(items, new ConnectedFirstComparator());
    }

    /**
     * Matches by serial number, so every item and probe needs a non-null serial. Example: items
     * [A, B], held probes [B2] with B's serial, probes [C]: B becomes B2, C is appended and A is
     * dropped, leaving [B2, C].
     */
    public void setProbes(List<ProbeData> probes) {

        // Replaces each shown item with the ProbeHolder instance that has the same serial, so the
        // row reflects the held object.
        for (int i = 0; i < getCount(); i++) {
            for (int h = 0; h < ProbeHolder.getProbes().size(); h++) {
                if (items.get(i).getSerialNumber().equals(ProbeHolder.getProbes().get(h).getSerialNumber())) {
                    items.set(i, ProbeHolder.getProbes().get(h));
                    break;
                }
            }
        }

        for (int i = 0; i < ProbeHolder.getProbes().size(); i++) {
            boolean isConnected = false;
            for (int h = 0; h < getCount(); h++) {
                if (ProbeHolder.getProbes().get(i).getSerialNumber().equals(items.get(h).getSerialNumber())) {
                    isConnected = true;
                    break;
                }
            }
            if (!isConnected) {
                items.add(ProbeHolder.getProbes().get(i));
            }
        }

        // Appends given probes whose serial matches no item, including the held probes appended
        // just before.
        for (int i = 0; i < probes.size(); i++) {
            boolean isInList = false;
            for (int h = 0; h < getCount(); h++) {
                if (probes.get(i).getSerialNumber().equals(items.get(h).getSerialNumber())) {
                    isInList = true;
                    break;
                }
            }
            if (!isInList) {
                items.add(probes.get(i));
            }
        }

        // Drop items that are neither held probes nor in the given list
        for (int i = 0; i < getCount(); i++) {
            // Set when the item's serial is found in either list; the item stays only when the
            // flag is set.
            boolean shouldRemove = false;
            for (int h = 0; h < ProbeHolder.getProbes().size(); h++) {
                if (items.get(i).getSerialNumber().equals(ProbeHolder.getProbes().get(h).getSerialNumber())) {
                    shouldRemove = true;
                    break;
                }
            }

            for (int h = 0; h < probes.size(); h++) {
                if (items.get(i).getSerialNumber().equals(probes.get(h).getSerialNumber())) {
                    shouldRemove = true;
                    break;
                }
            }

            if (!shouldRemove) {
                items.remove(i);
                // Steps back because remove shifts the next item into index i, which would
                // otherwise be skipped.
                i--;
            }
        }
        notifyDataSetChanged();
    }

    private void addConnectedProbes(final List<ProbeData> items) {
        for (ProbeData probe : ProbeHolder.getProbes()) {
            if (!isInList(probe)) {
                items.add(probe);
            }
        }
    }

    private boolean isInList(final ProbeData probe) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(probe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by ProbeData.equals rather than by serial and keeps each match at its index; a probe
     * with no match is not added.
     */
    public void updateProbe(ProbeData probe) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(probe)) {
                items.remove(i);
                items.add(i, probe);
            }
        }
        notifyDataSetChanged();
    }

    public interface ConnectionStatusListener {
        void onConnectClicked(ProbeData probe);

        void onDisconnectClicked(ProbeData probe);
    }

    /**
     * Puts connected probes before disconnected ones and treats two probes in the same state as
     * equal.
     */
    public class ConnectedFirstComparator implements Comparator<ProbeData> {
        @Override
        public int compare(ProbeData o1, ProbeData o2) {

            final boolean isO1Connected = o1.getIsConnected();
            final boolean isO2Connected = o2.getIsConnected();

            if (isO1Connected && !isO2Connected) {
                return -1;
            } else if (!isO1Connected && isO2Connected) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    class ViewHolder {

        @Bind(R.id.grp_connect_disconnect)
        View grpConnectDisconnect;

        @Bind(R.id.txt_connect_disconnect)
        TextView txtConnectDisconnect;

        @Bind(R.id.txt_probe_alias)
        TextView txtProbeAlias;

        @Bind(R.id.txt_probe_model)
        TextView txtProbeModel;

        @Bind(R.id.txt_probe_serial)
        TextView txtProbeSerial;

        @Bind(R.id.progress_bar)
        View progress_bar;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
