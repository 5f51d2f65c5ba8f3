/*
 * Shows probes as list rows with alias, model and serial number, marking selected probes with a
 * visible check image and bold text. Each row view keeps its looked-up child views in a ViewHolder
 * stored as the view's tag, so a recycled row skips the lookups. updateSelectableProbesList swaps
 * the contents of the same list the ArrayAdapter was built on and then tells the list to redraw.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.SelectableProbe;

import java.util.ArrayList;
import java.util.List;

public class SelectableProbeListAdapter extends ArrayAdapter<SelectableProbe> {

    /**
     * This is the same list instance handed to the ArrayAdapter constructor, so clearing or
     * filling it here changes what getItem and getCount return.
     */
    private List<SelectableProbe> selectableProbes;
    private LayoutInflater inflater;

    public SelectableProbeListAdapter(Context context, int resource, List<SelectableProbe> selectableProbes) {
        super(context, resource, selectableProbes);
        this.selectableProbes = selectableProbes;
        // Fetched once and reused for every row that has to be inflated.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so the inflater does not apply the row root's layout_
            // attributes against the list.
            convertView = inflater.inflate(R.layout.connected_probes_list_row, null);

            holder = new ViewHolder();
            holder.txtAlias = (TextView) convertView.findViewById(R.id.txt_probe_alias);
            holder.txtModel = (TextView) convertView.findViewById(R.id.txt_probe_model);
            holder.txtSerial = (TextView) convertView.findViewById(R.id.txt_probe_serial);
            holder.imgSelected = (ImageView) convertView.findViewById(R.id.img_probe_is_selected);

            // Stored so a later call that receives this view as convertView can take the holder
            // from the tag instead of searching the views again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SelectableProbe selectedProbe = getItem(position);
        holder.txtAlias.setText(selectedProbe.getAlias());
        holder.txtModel.setText(selectedProbe.getModel());
        holder.txtSerial.setText(selectedProbe.getSerialNumber());

        // Both branches set the image and all three typefaces, because a recycled row still
        // carries the styling of the probe it showed last.
        if (selectedProbe.isSelected()) {
            holder.imgSelected.setVisibility(View.VISIBLE);
            holder.txtAlias.setTypeface(Typeface.DEFAULT_BOLD);
            holder.txtModel.setTypeface(Typeface.DEFAULT_BOLD);
            holder.txtSerial.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.imgSelected.setVisibility(View.INVISIBLE);
            holder.txtAlias.setTypeface(Typeface.DEFAULT);
            holder.txtModel.setTypeface(Typeface.DEFAULT);
            holder.txtSerial.setTypeface(Typeface.DEFAULT);
        }

        return convertView;
    }

    public void updateSelectableProbesList(List<SelectableProbe> newSelectableProbesList) {
        // Copied before the clear, so passing in the adapter's own list does not empty the source
        // before addAll runs.
        List<SelectableProbe> listNewInstance = new ArrayList<>(newSelectableProbesList);
        selectableProbes.clear();
        selectableProbes.addAll(listNewInstance);
        notifyDataSetChanged();
    }

    /**
     * Holds one row's child views once they have been looked up.
     */
    static class ViewHolder {
        private TextView txtAlias;
        private TextView txtModel;
        private TextView txtSerial;
        private ImageView imgSelected;
    }
}
