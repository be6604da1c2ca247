/*
 * Sets up the about screen: loads the font from the app's assets and applies it to the toolbar
 * header along with the about title. The same font goes on the about text view, whose text is not
 * set here and so comes from the layout.
 */
package com.zenrelia.atronhms;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.ViewGroup;

/**
 * Shows a short text about the app.
 */
public class ActivityAtron extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atron);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");

        ViewGroup toolbarLayout = (ViewGroup) findViewById(R.id.ActAtron_Toolbar_Layout);
        AppCompatTextView header = (AppCompatTextView) toolbarLayout.findViewById(R.id.header);
        header.setTypeface(typeface);
        header.setText(getResources().getString(R.string.header_atron));

        AppCompatTextView about = (AppCompatTextView) findViewById(R.id.ActAtron_About_TV);
        about.setTypeface(typeface);
    }
}
