/*
 * ArrayAdapter over Campus whose collapsed row and drop-down rows come from the platform's simple
 * spinner layouts and are then relabelled with the campus name, because the default text would be
 * the object's toString.
 */
package com.renbera.general.api.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renbera.general.api.model.Campus;

import java.util.ArrayList;

/**
 * Spinner rows of campus names; the rows keep the order of the list, so a position indexes it.
 */
public class CampusSpinnerAdapter extends ArrayAdapter<Campus> {

    public CampusSpinnerAdapter(Context context, ArrayList<Campus> campuses) {
        super(context, android.R.layout.simple_spinner_item, campuses);
        // The collapsed spinner uses simple_spinner_item and its open list uses the drop-down
        // layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Both platform layouts have a TextView as root, so the cast holds; setText replaces the
     * toString text the superclass filled in.
     */
    private View showName(View row, int position) {
        ((TextView) row).setText(getItem(position).getCampusName());
        return row;
    }
}
