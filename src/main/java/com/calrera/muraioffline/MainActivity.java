/*
 * Builds a list of screen titles and opens the screen at the clicked row; SCREENS and TITLES are
 * parallel arrays, so index i names one screen and its title.
 */
package com.calrera.muraioffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by title and starts the one picked. */
public class MainActivity extends ListActivity {

    /**
     * Order matters: a row's position is used directly as an index into this array, so it must
     * line up with TITLES entry for entry.
     */
    static final Class<?>[] SCREENS = {Audio115419.class, Audio115595.class, Audio115599.class,
            Audio115601.class, Audio115603.class, Audio115605.class, Audio115606.class};
    static final int[] TITLES = {R.string.Audio115419_activity_title,
            R.string.Audio115595_activity_title, R.string.Audio115599_activity_title,
            R.string.Audio115601_activity_title, R.string.Audio115603_activity_title,
            R.string.Audio115605_activity_title, R.string.Audio115606_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One row per screen; TITLES must have at least as many entries as SCREENS, or the loop
        // throws ArrayIndexOutOfBoundsException.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
