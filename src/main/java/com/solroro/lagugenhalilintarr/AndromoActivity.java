/*
 * Gives every screen the same start-up sequence. onCreate lets the subclass inflate its layout
 * through the abstract setContentView(). If the subclass enables the toolbar, it is then installed
 * as the action bar, with the up arrow shown when a parent is reachable. Once creation is done,
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady, so subclasses can tint
 * views they built in onCreate. NavigationHelper compares the manifest's parent activity with the
 * simple class names a subclass declares.
 */
package com.solroro.lagugenhalilintarr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook and, when the
 * toolbar is enabled, the layout's Toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can navigate up to a parent screen.
     */
    public static class NavigationHelper {
        /**
         * True when the activity names a parent among its parent class names.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            // A class name taken from the manifest's parent-activity metadata, or null when the
            // manifest declares none.
            String parent = android.support.v4.app.NavUtils.getParentActivityName(activity);
            String[] names = activity.getParentClassNamesArray();
            // Only the part after the last dot is matched: a parent of a.b.Home counts when names
            // contains Home. A name without dots is matched whole, because lastIndexOf returns -1
            // and substring then starts at 0.
            return parent != null && names != null &&
                    Arrays.asList(names).contains(parent.substring(parent.lastIndexOf('.') + 1));
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar lives in the layout the subclass sets
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The toolbar's colour is handed on once the subclass has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtil.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Called with the toolbar's background colour; -1 for the theme means the screen derives its
     * colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTheme) {
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }
}
