/*
 * Robolectric tests that open the app's screens and check what they show, with the real
 * AudioService bound for every test. The first test clicks each dashboard tile in turn, checks
 * which activity it starts, and for playlists that are not expandable compares the rows with the
 * resource arrays. The second test asks five Audio570550 screens for the first track's info and
 * reads each tag from the dialog. The row, array and idle helpers lay out lists, find arrays by
 * name and drain the main looper.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every screen the root screen lists, opened from it; and track info through one of the screens
 * built on Audio570550.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Before
    public void bindsTheRealAudioService() {
        // Services are registered with Robolectric before any activity is built, so a screen that
        // binds by component name receives this service's binder.
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /**
     * Each tile opens its screen, which lists its playlist from the four arrays. An
     * expandable playlist comes through its PlaylistManager instead (AudioScreenTest).
     */
    @Test
    public void eachScreenOpensFromTheRootAndShowsItsPlaylist() throws Exception {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // The count pins the tile list to 25 entries, and the loop below expects tile i to start
        // classes[i].
        assertEquals(25, classes.length);

        for (int i = 0; i < classes.length; i++) {
            // Scrolling first brings position i into the laid-out area, since row only finds
            // holders for rows that were laid out.
            tiles.scrollToPosition(i);
            row(tiles, i).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());

            // The simple class name is the prefix for that screen's track arrays, such as name +
            // "_track_files".
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            int filesRes = array(name + "_track_files");
            // Expandable playlists are skipped because their rows come through a PlaylistManager
            // rather than these arrays.
            if (Playlist.isExpandable(dashboard, array(name + "_track_types"), filesRes)) {
                continue;
            }
            // The screen is built from the intent the tile started, so it gets exactly what the
            // click sent.
            AndromoActivity screen = Robolectric.buildActivity(
                    Class.forName(classes[i]).asSubclass(AndromoActivity.class), started).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            String[] files = screen.getResources().getStringArray(filesRes);
            String[] titles = screen.getResources().getStringArray(array(name + "_track_titles"));
            // The class name is the failure message, so a mismatch names the screen.
            assertEquals(classes[i], files.length, list.getAdapter().getItemCount());
            for (int t = 0; t < titles.length; t++) {
                TextView title = (TextView) row(list, t).findViewById(R.id.row_title);
                assertEquals(titles[t], title.getText().toString());
            }
        }
    }

    /**
     * Track info through the helpers of Audio570545 and of the screens with their own callback: the
     * row's context menu asks for track info, dialog 3 shows while the asset's tags are read, then
     * dialog 2 shows the title and each ID3 tag in its own field.
     */
    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // LinkedHashMap keeps the screens in insertion order, and each maps to the album tag its
        // first asset should carry.
        Map<Class<? extends Audio570550>, String> albums = new LinkedHashMap<>();
        albums.put(Audio570545.class, "Playlist 4");
        albums.put(Audio570554.class, "Playlist 11");
        albums.put(Audio570737.class, "Playlist 16");
        albums.put(Audio570739.class, "Playlist 17");
        albums.put(Audio570740.class, "Playlist 18");
        for (Class<? extends Audio570550> type : albums.keySet()) {
            Audio570550 screen = Robolectric.buildActivity(type).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

            // A long click opens the context menu, which only appears once the looper has been
            // idled.
            assertTrue(row(list, 0).performLongClick());
            idle();
            android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                    menu.getListView().getAdapter().getItem(0).toString());
            menu.getListView().performItemClick(null, 0, 0);

            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // This blocks until the background tag loader finishes, for up to 10 seconds; the idle
            // after it runs the callback that shows the info dialog.
            screen.trackInfoLoader.get(10, TimeUnit.SECONDS);
            idle();

            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals(type.getName(), "Placeholder Artist", text(info, R.id.artist_text));
            assertEquals(type.getName(), albums.get(type), text(info, R.id.album_text));
            assertEquals(type.getName(), "2024", text(info, R.id.year_text));
            assertEquals("Placeholder tone, 1.5 s", text(info, R.id.description_text));
            // The comment field is expected to be hidden, as the callbacks set the comment to an
            // empty string.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    /**
     * The list is measured and laid out at a fixed 1080 by 1920 so that it creates view holders; a
     * position outside that area has none.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The lookup returns 0 when no array has that name.
     */
    private static int array(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
