/*
 * Checks that MainActivity lists one row per entry of SCREENS, labelled with the string at the
 * same index of TITLES (the two arrays are read in parallel), and that clicking row i starts the
 * class SCREENS[i].
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensAndStartsThePickedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the recorded intent off the queue, so each pass sees
            // only the activity that its own click started.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
