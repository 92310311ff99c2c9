/*
 * Runs as a JUnit test so the app can be started under Robolectric from a build. It prints the
 * launcher entries and stops there unless the screen property is set. With the property, it opens
 * that screen, prints its rows, taps the first one and prints the player's title, times and
 * AudioService state after one second.
 */
package com.calrera.muraioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on this machine (README): the launcher, and with -Dscreen=AudioNNNNNN that screen,
 * whose first track it plays for a second; it prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().getListView();
        System.out.println("Launcher:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        String name = System.getProperty("screen");
        if (name == null || name.isEmpty()) {
            return;
        }
        // The property holds a simple class name, resolved in this test's package; an unknown name
        // throws ClassNotFoundException.
        Activity screen = (Activity) host.open(Class.forName(getClass().getPackage().getName() + "." + name)).get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        System.out.println(screen.getTitle() + ":");
        // Only rows laid out as children are printed, not every item of a long playlist.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        recycler.getChildAt(0).performClick();
        // settle runs the services the tap started; idleFor then moves the main looper's clock on
        // by one second so playback time advances.
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Playing: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total) + "  (" + host.audio.getState() + ")");
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
