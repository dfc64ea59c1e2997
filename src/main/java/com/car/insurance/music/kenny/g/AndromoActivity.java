/*
 * Gives every screen the same start-up. onCreate lets the subclass build its layout through the
 * abstract setContentView. It then installs R.id.toolbar as the action bar when the subclass
 * enables it and that view exists. The Up arrow shows and works only when isParentReachable is
 * true; pressing it restarts Dashboard with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Ad
 * loading is posted to run after onCreate returns, and onPostCreate reports a swatch of -1, -1.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. It sets the screen's content through the no-argument setContentView
 * hook, makes the layout's toolbar the action bar, and shows Up to the root screen when the screen
 * is listed there.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen is reachable from its parent: the parent screen lists the screen's
     * class among its parent class names.
     */
    public static class ParentChecker {

        /**
         * Searches the activity's own getParentClassNamesArray for its own class name. An empty
         * array gives false, and a null array makes Arrays.asList throw.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because a toolbar was just installed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads load once the subclass has finished building its content.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The post runs only after onCreate returns, so if the screen finished during
                // creation, no ads are loaded.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from artwork, so the screen keeps its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Called before R.id.toolbar is looked up, so the toolbar must be part of the layout set here.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Its signature differs from Activity.onCreateOptionsMenu(Menu), so the framework does not
     * call it by itself; the default only returns true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultActionItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, Dashboard.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
