/*
 * Base for the app's screens: onCreate builds the subclass layout and turns on the toolbar's Up
 * arrow when isParentReachable() allows it. Pressing Up runs parentIntent, which walks
 * getParentClassNamesArray() in order and returns the first class the package manager can resolve.
 * Subclasses supply the layout, the flags and the parent names through the abstract methods.
 */
package com.calrera.muraioffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: it sets their layout and toolbar up and offers Up to the parent
 * activity named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when parentIntent finds a resolvable parent; the style argument is not read.
         */
        public boolean isReachable(Activity activity, String style) {
            return parentIntent(activity) != null;
        }
    }

    /**
     * Returns null for activities outside this hierarchy, for a null names array, or when no name
     * resolves. With names {"A", "B"} and only B declared, the intent for B is returned.
     */
    static Intent parentIntent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            Intent intent = new Intent().setClassName(activity, name);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from an image here, so the screens keep their theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home item looks for a parent; any other item, or Home with no resolvable
        // parent, goes to the superclass.
        Intent parent = item.getItemId() == android.R.id.home ? parentIntent(this) : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        // CLEAR_TOP closes the activities above the parent if it is already in the task, and
        // finish() removes this screen so Back does not return to it.
        startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * This has a different signature from Activity.onCreateOptionsMenu(Menu), so Android never
     * calls it on its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return true;
    }
}
