/*
 * Runs a fixed order of setup steps for every screen. onCreate applies the theme, inflates the
 * subclass layout and wires the toolbar. onPostCreate reads the toolbar colour once the subclass
 * has built its views, and onResume queues the ad hook. The toolbar field written in onCreate is
 * the only state these steps share, and it stays null when the subclass disables the toolbar. Up
 * navigation and ParentReachabilityChecker both rely on findParentClassName, which checks the
 * parent names against the manifest each time it runs.
 */
package com.ixlerel.dev529291.app899475;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It applies the theme, lets the subclass supply its layout through
 * {@link #setContentView()}, sets up the toolbar (@id/toolbar) with Up navigation to the first
 * declared parent activity, reports the toolbar colour through {@link #onToolbarSwatchReady} and
 * calls {@link #onDelayedAdLoad()} once the resumed screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent it can navigate Up to: one of the classes its
     * getParentClassNamesArray() names, other than itself, declared in the app's manifest.
     */
    public static class ParentReachabilityChecker {
        /**
         * The style names the look the caller is drawn in; every style navigates Up the same way.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Queries the package manager again on every call, so the answer follows the current
            // parent list and manifest.
            return activity.findParentClassName() != null;
        }
    }

    /**
     * Null when isToolbarEnabled returned false, which onPostCreate checks before reading a
     * colour.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before the layout is inflated, so the window and the
        // inflated views are built with this theme.
        setTheme(ThemeResolver.resolveThemeId(this));
        super.onCreate(savedInstanceState);
        // When isToolbarEnabled returns true, the layout inflated here must contain @id/toolbar,
        // because the next lines use the action bar it provides.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The subclass's isParentReachable decides whether the Up arrow shows, not
            // findParentClassName.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has run by now, so the views the colour applies to exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a plain ColorDrawable background yields a colour; any other background skips the
        // callback.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) toolbar.getBackground()).getColor();
            // Picks whichever text colour contrasts more: a white toolbar has contrast 21 with
            // black and 1 with white, so black is chosen.
            boolean light = ColorUtils.calculateContrast(Color.BLACK, color) > ColorUtils.calculateContrast(Color.WHITE, color);
            onToolbarSwatchReady(color, light ? Color.BLACK : Color.WHITE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the decor view delays the hook until the main thread has handled what is
        // already queued, and this happens on every resume.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /**
     * Up is shown only when a parent was found, and leads to the first declared one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // CLEAR_TOP finishes the activities above the parent when it is already in the task, and
        // this screen finishes too.
        startActivity(new Intent().setClassName(this, findParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    private String findParentClassName() {
        // Names are tried in array order, so the first declared one wins; the activity's own class
        // is skipped so it never counts as its own parent.
        for (String name : getParentClassNamesArray()) {
            if (name.equals(getClass().getName()))
                continue;
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare, which moves on to the next name.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared in this app, try the next one
            }
        }
        return null;
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Completes a menu the subclass has inflated. This screen adds no items of its own, whatever
     * the flag asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the toolbar's colour and a text colour that reads well on it (black or white).
     */
    protected void onToolbarSwatchReady(int color, int contrastColor) {
    }

    /**
     * Called after each onResume, once the screen is shown; subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /** Inflates the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
