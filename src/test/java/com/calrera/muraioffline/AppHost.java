/*
 * Sets up Robolectric for whole-app tests. The constructor runs AsyncTasks inline, clears the
 * local-broadcast singleton, gives the shadow player a fixed duration and registers AudioService
 * for binding. open and start launch a screen through the real launcher intent, and service keeps
 * one instance per service class. settle then drives started services and the main looper until
 * both are quiet. Tests make one AppHost per case and call settle after anything that may start a
 * service.
 */
package com.calrera.muraioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the part of Android for the screen tests: it creates the app's services, hands
 * AudioService's binder to bindService, and runs the services that the app starts, until nothing is left to do.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audio;

    AppHost() {
        // AsyncTask background work runs synchronously on the calling thread; results still arrive
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: the local-broadcast singleton would keep the receivers of earlier tests' screens.
        try {
            Field lbm = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Robolectric's player plays nothing: it is told how long a source lasts, as a device's
        // player would know (the bundled sounds last about a second and a half).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // AudioService is created before any screen, so a screen's bindService gets this
        // instance's binder, and settle later delivers starts to the same object.
        audio = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** The parameters of the screen tests: each screen of the launcher, by name. */
    static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<>();
        for (Class<?> cls : MainActivity.SCREENS) {
            list.add(new Object[] {cls.getSimpleName(), cls});
        }
        return list;
    }

    /** The entry with this title in a row's context menu, as a long press builds it. */
    static MenuItem rowEntry(Activity screen, View row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's OnCreateContextMenuListener, filling the builder as a
        // long press would.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by the displayed title string rather than the item id, and throws below when
            // no entry has it.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    /**
     * One instance per class, created on first use, so state kept by a service carries over
     * between its starts.
     */
    Service service(Class<?> type) {
        Service s = services.get(type);
        if (s == null) {
            s = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, s);
        }
        return s;
    }

    /** Opens a screen as the launcher does (a tap on its row, then the started intent) and settles. */
    ActivityController<?> open(Class<?> screen) {
        ActivityController<?> c = start(screen);
        settle();
        return c;
    }

    /** Like open, but leaves the services that the screen started to a later settle(). */
    ActivityController<?> start(Class<?> screen) {
        // A fresh launcher each time; clicking the row at the screen's index in SCREENS produces
        // the same intent a tap would.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup drives the screen through create, start and resume with that intent.
        return Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup();
    }

    /** Runs the main looper and every service started meanwhile, in order. */
    void settle() {
        // At most 200 rounds, each handling one started service, so services that keep starting
        // each other end in the AssertionError below instead of hanging.
        for (int i = 0; i < 200; i++) {
            // Idling comes first because posted work may be what starts the next service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Service s = service(Class.forName(intent.getComponent().getClassName()));
                // The round number serves as the startId.
                s.onStartCommand(intent, 0, i);
                if (s instanceof IntentService) {
                    // IntentService hands the intent to its own worker looper; idling that looper
                    // through the private field runs onHandleIntent now, on this thread.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(s)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }
}
