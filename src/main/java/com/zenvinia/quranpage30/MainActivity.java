/*
 * Shows the launcher list, built in code with no layout file, and starts the screen activity that
 * matches the tapped row.
 */
package com.zenvinia.quranpage30;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the five audio screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel by index: the row at position i shows TITLES[i] and opens
     * SCREENS[i], so both must keep the same order and length.
     */
    private static final String[] SCREENS = { "Audio359257", "Audio359265", "Audio359285", "Audio359302", "Audio359303" };
    private static final int[] TITLES = { R.string.Audio359257_activity_title, R.string.Audio359265_activity_title,
            R.string.Audio359285_activity_title, R.string.Audio359302_activity_title, R.string.Audio359303_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is the app's package name, a dot and the simple name: position 2 opens
        // Audio359285. That activity must be declared in the manifest under that name.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
