/*
 * Adapts a list of Role objects for a spinner, using the platform's simple spinner layouts and
 * showing each role's name in both the closed spinner and its dropdown rows.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovo.android.models.Role;

import java.util.List;

/**
 * Spinner adapter listing roles by name. getItem returns the Role at a spinner position.
 */
public class RolesAdapter extends ArrayAdapter<Role> {

    public RolesAdapter(Context context, List<Role> roles) {
        super(context, android.R.layout.simple_spinner_item, roles);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform layout supplies a TextView whose default text is the item's toString; it is
        // replaced here by the role's name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows get the same replacement, so both views show names.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
