/*
 * The abstract base every Radio screen extends. onCreate has the subclass set its layout. It then
 * either installs the toolbar as the action bar, showing Up when isParentReachable is true, or
 * hides it. It also posts onDelayedAdLoad one second ahead on a main-thread Handler, which
 * onDestroy clears. Pressing Up resolves the first parent class name that names an activity of
 * this app, starts it with CLEAR_TOP and finishes this screen. ParentResolver runs the same lookup
 * for any Context.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the Radio screens: sets the screen's layout, sets up its toolbar (themed by the
 * toolbar_theme attribute in the layout) with Up navigation when a parent screen is reachable, and
 * calls onDelayedAdLoad once, a moment after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after onCreate onDelayedAdLoad runs. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the layout, which must hold a Toolbar with id toolbar, so subclasses can look up their
     * views straight after this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is not null straight after setSupportActionBar, which is why
            // this call is made only on this branch.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // Posted once per instance. A recreated screen, such as after rotation, is a new instance
        // and posts again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback stops onDelayedAdLoad from running on a screen destroyed
        // within the first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** Shows the string as the toolbar's title. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** True to use the toolbar as the action bar; false hides it. */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen that shows the details of one item. */
    protected abstract boolean isDetailActivity();

    /** True when Up leads to a parent screen (see ParentResolver); the toolbar then shows Up. */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the screens Up may lead to; the first that resolves wins. */
    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Takes the background and foreground colours of a palette for the toolbar; -1 means no
     * colour. Nothing in this app makes such a palette yet.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    /** The screen's title as analytics reports it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics reports it, e.g. "Radio". */
    protected abstract String getActivityTypeForAnalytics();

    /** Runs once, AD_LOAD_DELAY_MS after onCreate; screens call super and then load their ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by a screen after it has inflated its own items with inflater; show is whether the
     * menu is displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when the superclass accepts it and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Up (android.R.id.home) goes to the parent screen when one is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a screen with no reachable parent falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = parentIntent(this);
            // If the parent is already in the back stack, CLEAR_TOP closes the screens above it
            // rather than stacking a new copy. finish then closes this screen in any case.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first of the screen's parent classes that is an app activity, or null. */
    private static Intent parentIntent(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            // setClassName(Context, String) looks the class up in this app's own package.
            Intent intent = new Intent().setClassName(activity, name);
            // resolveActivity is null for a name the app does not declare as an activity, so the
            // array's order sets the priority.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentResolver {

        /**
         * True when context is one of these screens and one of its parent class names is an
         * activity of this app. style names the navigation the screen asks for ("material"); the
         * toolbar's Up arrow is the only one, so every style resolves the same way.
         */
        public boolean isReachable(Context context, String style) {
            // Any Context that is not a MivorioActivity always gives false.
            return context instanceof MivorioActivity
                    && parentIntent((MivorioActivity) context) != null;
        }
    }
}
