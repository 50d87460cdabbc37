/*
 * Gives each screen a common start-up. onCreate has the subclass inflate its layout, makes the
 * toolbar the action bar, turns on Up only when the subclass reports its parent reachable, and
 * then lets AppRate decide whether to show the rating prompt. After the subclass's own onCreate,
 * onPostCreate reads the toolbar's background colour and hands it to onToolbarSwatchReady.
 * ParentChecker answers reachability by looking up the first declared parent class in the package
 * manager.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets up the layout and its toolbar, and shows the rating prompt when
 * its conditions are met.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only when the toolbar is enabled and the layout has R.id.toolbar; while it is null,
     * onPostCreate skips the colour hand-off.
     */
    private Toolbar toolbar;

    /**
     * Tells whether an activity's parent screen is one this app declares, so Up can lead to it.
     */
    public static class ParentChecker {

        /**
         * @param activity the screen whose first parent class name is checked
         * @param theme    the name of the app's theme family, which does not change the answer
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Only the first parent name counts; no names, or a null or empty first name, means
            // there is nothing to go Up to.
            if (parents == null || parents.length == 0 || parents[0] == null || parents[0].isEmpty()) {
                return false;
            }
            try {
                // The lookup throws NameNotFoundException unless an activity of that class is
                // declared in this app's package, so a return alone proves the parent exists.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar only exists once the subclass has
        // inflated its layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar can return null, so it is checked first; the Up arrow then
                // appears only when the subclass reports its parent reachable.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * The subclass has finished its own onCreate here, so the views it inflated can take the
     * toolbar's colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a swatch; a gradient, an image or no
            // background gives -1, and the controls colour is always left to the theme.
            int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(swatch, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar, because the toolbar is disabled or absent from the layout,
            // the window title is set instead.
            setTitle(resId);
        }
    }

    /**
     * @param withCommonItems whether to add menu items common to all screens; this app has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad may be loaded after the screen is up.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * @param swatchColor   the toolbar's colour, or -1 when it has none
     * @param controlsColor the colour for the controls, or -1 to take it from the theme
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int controlsColor);
}
