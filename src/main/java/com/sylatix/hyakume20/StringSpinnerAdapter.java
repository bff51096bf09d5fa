/*
 * Shows an array of Strings in a spinner. Each item goes as-is into the ViewIds.itemText TextView
 * of a row inflated from the given layout. The closed view and the dropdown share the inflation,
 * text and optional typeface. Only dropdown rows are colored: the row at selectedIndex gets the
 * highlight color and the rest the background color.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.ColorIds;
import app.core.ViewIds;

public class StringSpinnerAdapter extends ArrayAdapter {
    private Typeface typeface = null;
    private int selectedIndex;
    private final String[] items;
    private final Context context;

    private final int layoutResId;

    StringSpinnerAdapter(Context context, int layoutResId, String[] items) {
        // Resource 0 goes to the superclass because getView and getDropDownView inflate
        // layoutResId themselves; items also gives the superclass its count.
        super(context, 0, items);
        this.items = items;
        this.context = context;
        this.layoutResId = layoutResId;
    }

    void setSelectedIndex(int index){
        selectedIndex = index;
    }

    /**
     * The typeface is applied only as rows are drawn, so rows already on screen keep their old
     * one.
     */
    void setTypeface(Typeface tf){
        typeface = tf;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(this.layoutResId, parent, false);
        }

        TextView tv = convertView.findViewById(ViewIds.itemText);
        tv.setText(items[position]);

        if(typeface != null) {
            tv.setTypeface(typeface);
        }

        // Each row gets a color in both branches, since a recycled row would otherwise keep the
        // highlight of the position it showed before. Until setSelectedIndex is called, the index
        // is 0.
        if(position == selectedIndex) {
            convertView.findViewById(ViewIds.itemText).setBackgroundColor(
                    ContextCompat.getColor(getContext(), ColorIds.highlight)
            );
        } else {
            convertView.findViewById(ViewIds.itemText).setBackgroundColor(
                    ContextCompat.getColor(getContext(), ColorIds.background)
            );
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(this.layoutResId, parent, false);
        }

        TextView tv = convertView.findViewById(ViewIds.itemText);
        tv.setText(items[position]);

        if(typeface != null) {
            tv.setTypeface(typeface);
        }

        return convertView;
    }
}
