/*
 * Checks the Dashboard activity's tile grid: there is one tile per class name in the
 * activity_000_classes array, a tile shows its screen's title and opens that screen when tapped,
 * the Up check accepts only screens that the array lists, and the column count follows the window
 * width. The screen is built with setupActivity, so the grid is created, resumed and visible
 * before any view is looked up.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A screen that the root screen does not list. */
    public static class UnlistedScreen extends Audio570549 {
    }

    @Test
    public void listsTheScreensAndATapOpensOne() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The adapter holds exactly one item per entry in the class array.
        assertEquals(classes.length, recycler.getAdapter().getItemCount());

        // The position is looked up by class name in the array, so tile order must follow array
        // order; the tile must already be laid out, or no holder is returned.
        RecyclerView.ViewHolder tile = recycler.findViewHolderForAdapterPosition(
                Arrays.asList(classes).indexOf(Audio570542.class.getName()));
        assertEquals(dashboard.getString(R.string.Audio570542_activity_title),
                ((TextView) tile.itemView.findViewById(R.id.tile_title)).getText().toString());
        tile.itemView.performClick();
        // The tap is expected to start an activity whose component is the tapped screen's class.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio570542.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upIsOfferedOnlyToListedScreens() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // Both checks pass the same second argument, so only the class decides the result.
        assertTrue(checker.isReachable(Robolectric.buildActivity(Audio570549.class).get(), "material"));
        assertFalse(checker.isReachable(Robolectric.buildActivity(UnlistedScreen.class).get(), "material"));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void columnCountFollowsTheWidth() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Plain sizes passed as MeasureSpecs carry UNSPECIFIED mode with sizes of 1080 and 1920.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        // 600 px reference over 2 default columns aims at 300 px: 4 columns of 270 come closest.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        // Attached again at the same width, it starts from the default count, not from 4.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        // No measure or layout call follows the re-attach, so the count of 4 must come from
        // attaching alone.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
