/*
 * Base activity that the audio screens extend. onCreate sets the layout through the subclass,
 * hides the action bar when the toolbar is off, and shows the Up arrow only when the parent can be
 * reached. onPostCreate then passes the theme's colorPrimary to onToolbarSwatchReady. A press on
 * Home starts the first class named in getParentClassNamesArray and closes this screen; every
 * other menu item goes to the platform.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets their layout and title in the action bar, tells them the
 * toolbar colour, and goes Up to the parent activity named in R.array.activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the parent activity a screen names can be started. */
    public static class ParentReachabilityChecker {
        /** The style name ("material") does not change the answer here. */
        public boolean isReachable(Context context, String style) {
            String[] parents = context.getResources().getStringArray(R.array.activity_000_classes);
            // Reachable only when the array has at least one name and that first class resolves to
            // an activity in this app's package; an empty array gives false instead of an index
            // error.
            return parents.length > 0 && new Intent().setClassName(context, parents[0])
                    .resolveActivity(context.getPackageManager()) != null;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is touched.
        setContentView();
        if (!isToolbarEnabled()) {
            getSupportActionBar().hide();
        }
        // This is set even when the bar was hidden just above, so Up can still be enabled on a
        // hidden bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** The toolbar is the theme's action bar, coloured colorPrimary, with its theme's text colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 as the text colour tells the subclass to take it from the toolbar theme.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar colour is known: toolbarColor, and textColor for text on it; -1 in
     * either means none (textColor -1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called by an ad network that loads its ads late; the stand-in AdManager never does. */
    public void onDelayedAdLoad() {
    }

    /** The screens inflate their own menu; the base adds no items (the screens pass false). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Gives the platform's default answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Home, and Home when the parent cannot be reached, goes to the
        // default handling.
        if (item.getItemId() != android.R.id.home || !isParentReachable()) {
            return super.onOptionsItemSelected(item);
        }
        // Only the first parent name is used; CLEAR_TOP brings an existing instance of the parent
        // forward and clears the activities above it.
        startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Finishing removes this screen, so Back does not return to it.
        finish();
        return true;
    }
}
