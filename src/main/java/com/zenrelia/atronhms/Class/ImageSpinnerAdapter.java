/*
 * Shows a label with an icon for each spinner entry, using the same row for the closed spinner and
 * for its drop-down list. Both views go through getCustomView, which inflates the item layout and
 * fills it from the two arrays at the same position.
 */
package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelia.atronhms.R;

/**
 * ArrayAdapter class for spinners with icons
 */
public class ImageSpinnerAdapter extends ArrayAdapter<String> {

    private String[] labels;
    /**
     * Drawable resource ids that run parallel to labels; every label position needs an entry here.
     */
    private Integer[] images;
    private Context context;

    /**
     * Constructor for local class variables
     *
     * @param context Context
     * @param labels  Labels of the spinner
     * @param images  Images of the spinner
     */
    public ImageSpinnerAdapter(Context context, String[] labels, Integer[] images) {
        // The labels array passed to the superclass sets how many rows the spinner has.
        super(context, R.layout.layout_spinner_item, R.id.text, labels);
        this.context = context;
        this.labels = labels;
        this.images = images;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // The font is read from assets again on every call to this method.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Persian Koodak.ttf");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, and convertView is not used.
        View row = inflater.inflate(R.layout.layout_spinner_item, parent, false);

        TextView tv = (TextView) row.findViewById(R.id.text);
        tv.setText(labels[position]);
        tv.setTypeface(typeface);

        ImageView icon = (ImageView) row.findViewById(R.id.image);
        // Unboxing a null element here throws.
        icon.setImageResource(images[position]);

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows match the closed spinner's row.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

}
