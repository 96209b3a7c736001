/*
 * Posts onDelayedAdLoad through a main-looper Handler one second after onCreate and removes that
 * post in onDestroy, so the callback runs only while the screen is alive. onCreate runs the layout
 * hook before it touches the action bar, which it then hides or gives an up arrow depending on
 * isToolbarEnabled and isParentReachable. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady. Up navigation relies on ActivityHelper.findParent, which walks
 * getParentClassNamesArray and keeps the first name the package manager resolves. The other
 * protected methods are defaults that subclasses override.
 */
package com.seltatix.indiafmradios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate puts the screen's layout in place through the setContentView()
 * hook, so the subclass finds its views right after super.onCreate. The toolbar is the theme's
 * action bar. Up returns to the first parent class named in getParentClassNamesArray().
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Delay after onCreate before onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Uses the main looper, so the delayed callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as one field so onDestroy can remove the same Runnable object that onCreate posted. A
     * fresh instance would not match the queued one.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the parent screen of an activity can be reached. The type names the kind of
     * parent looked up; this app has one kind, the launcher its parent class names.
     */
    public static class ActivityHelper {

        public boolean isReachable(Activity activity, String type) {
            // Only AndromoActivity subclasses can name parents, so any other activity is reported
            // as unreachable. The type argument is not read.
            return (activity instanceof AndromoActivity) && (findParent((AndromoActivity) activity) != null);
        }

        /**
         * The first parent class name that is an activity of this app, or null.
         */
        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();

            // A subclass override that returns null means there is no parent.
            if (names == null)
                return null;

            for (String name : names) {
                try {
                    // getActivityInfo throws NameNotFoundException for a component that this
                    // package does not declare. That exception is how each candidate name is
                    // tested.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this build: try the next one
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after the platform onCreate, so the views exist before the action bar is set
        // up and before the subclass continues its own onCreate.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // With the toolbar enabled, the up arrow is shown only when isParentReachable returns
            // true. The base default is false.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
        // Cancelled again in onDestroy, so a screen closed within the first second does not reach
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Runs after the subclass's onCreate, once its controls are in place: the toolbar's colour
     * (the theme's colorPrimary, -1 if none) goes to onToolbarSwatchReady, with -1 for the text
     * colour so the subclass keeps the theme's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

            // A resolved colour of exactly 0, fully transparent black, is also turned into -1.
            onToolbarSwatchReady(color != 0 ? color : -1, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed ad load before the activity is torn down.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The hook that sets the screen's layout; called from onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        // An empty array makes findParent return null, so the up arrow stays off and Up is left to
        // the platform.
        return new String[0];
    }

    /**
     * Runs a moment after onCreate; subclasses load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The end of the subclasses' onCreateOptionsMenu(Menu): the menu is shown when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The platform's return value is discarded, so show alone decides whether the menu
        // appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent;

        // findParent runs only after isParentReachable is true, and its result is assigned inside
        // the condition for use below.
        if (item.getItemId() == android.R.id.home && isParentReachable()
                && (parent = ActivityHelper.findParent(this)) != null) {
            Intent intent = new Intent().setClassName(this, parent);

            // If the parent is already in the task, the screens above it are cleared and that
            // instance receives the intent instead of a new copy being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is finished even when the parent was not in the task and a new instance
            // was started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
