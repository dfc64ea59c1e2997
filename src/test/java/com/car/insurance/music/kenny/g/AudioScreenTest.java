package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

/**
 * The jobs of an audio screen, through Audio570542 as launched: its rich playlist (asset tracks, a
 * remote file, a live stream and an M3U entry) is served by the stand-in server on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamStandInServer server;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio570542> screen;

    @Before
    public void setUp() throws Exception {
        server = new StreamStandInServer(StreamStandInServer.DEFAULT_PORT, null);
        server.start();
        // Every data source reports a 1500 ms duration with no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Screens that bind AudioService receive this instance's binder, so the test and the
        // screen share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Stopping the server frees the fixed port for the next test.
        server.stop();
    }

    /** The expanded playlist is listed, as EXPAND builds it on first start. */
    @Test
    public void playlistShows() {
        RecyclerView list = launch().findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Six rows result from the expanded playlist; index 3 is the live stream and index 4 a
        // remote entry.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Track 1", adapter.getItem(0).title);
        assertEquals("Live Stream", adapter.getItem(3).title);
        assertEquals("Stand-in Remote One", adapter.getItem(4).title);
    }

    /** A tapped row plays through AudioService; title and play/pause follow. */
    @Test
    public void tappedTrackPlays() {
        Audio570542 activity = launch();
        // The click starts an AudioService command, which runServices hands to the bound instance.
        row(activity, 1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Track 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // While playing, the play button is hidden and the pause button shown.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** On a fixed playlist, a track asked for at launch plays once, not again on recreation. */
    @Test
    public void autoPlayTrackPlaysOnlyAtLaunch() {
        // The extra asks the screen to play track 1 at launch.
        ActivityController<Audio570749> fixed = Robolectric.buildActivity(Audio570749.class,
                new Intent(app, Audio570749.class).putExtra("AutoPlayTrack", 1)).setup();
        runServices();
        assertEquals(app.getResources().getStringArray(R.array.Audio570749_track_titles)[1],
                audio.get().getCurrentItem().title);
        fixed.get().findViewById(R.id.pause).performClick();
        runServices();
        // Recreation reuses the same launch intent and its extra; the track must not start again.
        fixed.recreate();
        runServices();
        // The state must stay paused after recreation; a second autoplay would have made it
        // Playing.
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
    }

    /** Shuffle and repeat chosen in the menu are still set when the screen starts again. */
    @Test
    public void shuffleAndRepeatPersistAcrossRestart() {
        Audio570542 activity = launch();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.repeat_mode_all));
        // The screen is fully destroyed, so the relaunch has to read the choices back from saved
        // state.
        screen.pause().stop().destroy();
        runServices();

        activity = launch();
        Menu menu = menu(activity);
        // Check marks are set during prepare, so this call must come before the items are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Track info of an asset track shows dialog 2 with its title and tags. */
    @Test
    public void trackInfoShowsAssetTags() {
        Audio570542 activity = launch();
        // Group 6 is the context menu's track info entry; group 4, used in shareSendsText, is
        // share.
        contextItem(activity, 0, 6);
        final Dialog[] info = new Dialog[1];
        // The array carries the dialog out of the lambda, which can only capture effectively final
        // variables.
        waitFor(() -> (info[0] = ShadowDialog.getLatestDialog()) != null
                && info[0].findViewById(R.id.artist_text) != null);
        assertTrue(info[0].isShowing());
        assertEquals("Track 1", text(info[0], R.id.title_text));
        assertEquals("Placeholder Artist", text(info[0], R.id.artist_text));
        assertEquals(View.VISIBLE, info[0].findViewById(R.id.album_text).getVisibility());
    }

    /**
     * Track info across recreation: the restored lookup dialog of an asset track is prepared before the
     * expandable playlist is loaded again, and the lookup still ends with the track's tags.
     */
    @Test
    public void trackInfoOfAssetSurvivesRecreation() {
        Audio570542 activity = launch();
        // A no-op executor keeps the lookup from ever running, so it is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextItem(activity, 0, 6);
        screen.recreate();
        // Passing null restores the normal executor, so lookups started after recreation can run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Android prepares the restored dialog 3 here; Robolectric restores no managed dialog.
        screen.get().onPrepareDialog(3, screen.get().onCreateDialog(3));
        runServices();
        // The lookup started for the restored dialog must still end with the asset's tags.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals("Placeholder Artist", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /** Track info of a remote file (its downloaded tags) and a live stream (its status page). */
    @Test
    public void trackInfoOfRemoteFileAndLiveStream() {
        Audio570542 activity = launch();
        Dialog info = trackInfo(activity, 2);
        assertEquals("Remote Track", text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        assertEquals("Stand-in Album", text(info, R.id.album_text));

        info = trackInfo(activity, 3);
        // For a live stream, the title comes from the status page and ends with the song title it
        // reports.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Song - Live"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // Artist is hidden for a stream because there are no file tags to show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * Track info's error paths: a stream address without a status page is remembered and not fetched
     * again, and an asset that cannot be opened still shows its title and description.
     */
    @Test
    public void trackInfoErrorPaths() {
        Audio570542 activity = launch();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String noStatusPage = "http://127.0.0.1:8765/nowhere";
        adapter.getItem(3).uri = noStatusPage;
        trackInfo(activity, 3);
        // A failed status page fetch records its address in lastBadHtml.
        assertEquals(noStatusPage, activity.lastBadHtml);
        // Removing dialog 2 lets the next showDialog create and prepare it afresh.
        activity.removeDialog(2);
        contextItem(activity, 3, 6);
        // The remembered bad address prevents a new lookup, so no task is running and the dialog
        // shows the title alone.
        assertNull(activity.infoTask);
        assertEquals("Live Stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // A name with no asset behind it makes opening the file fail, yet the dialog still shows
        // the row's own title and description.
        adapter.getItem(0).uri = "missing.mp3";
        Dialog info = trackInfo(activity, 0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals(adapter.getItem(0).description, text(info, R.id.description_text));
    }

    /** Share from the context menu sends the track as ACTION_SEND text. */
    @Test
    public void shareSendsText() {
        Audio570542 activity = launch();
        contextItem(activity, 2, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text holds the track title followed by its address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Remote Track http://127.0.0.1:8765/remote.mp3"));
    }

    /** Refresh runs the playlist manager again, with its spinner until it is done. */
    @Test
    public void refreshRunsPlaylistManagerWithSpinner() {
        Audio570542 activity = launch();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // An expanded action view on the refresh item is the spinner shown while the playlist
        // manager works.
        assertTrue(refresh.isActionViewExpanded());
        // peek leaves the intent queued, so runServices still runs it next.
        assertEquals(Audio570542_PlaylistManager.getActionPrefix() + "action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        runServices();
        // The spinner collapses once the manager reports that it finished.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio570542_PlaylistManager.getStatus(activity));
    }

    /** Starts the screen and runs the services it starts, as the system would. */
    private Audio570542 launch() {
        // setup runs create, start, post-create and resume, as a real launch would.
        screen = Robolectric.buildActivity(Audio570542.class).setup();
        runServices();
        return screen.get();
    }

    /**
     * Runs every started service (AudioService commands on the bound instance, playlist manager
     * requests on a new one) until none is left, delivering their broadcasts in between.
     */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // The bound controller's instance is reused, so commands change the same service
                // the screen is bound to.
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                // Every started intent that is not for AudioService is taken to be a playlist
                // manager request, handled synchronously on a new instance.
                Robolectric.buildService(Audio570542_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            // Idling delivers the broadcasts each service sent before the next intent is taken
            // from the queue.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls at most 1000 times with 10 ms sleeps, about 10 seconds, giving background
            // threads time to post their results.
            for (int i = 0; i < 1000 && !condition.call(); i++) {
                Thread.sleep(10);
                idle();
            }
            // A final check fails the test if the condition never held.
            assertTrue(condition.call());
        } catch (Exception e) {
            // Checked exceptions from the condition or from sleep become assertion failures, so
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static View row(Audio570542 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand because Robolectric does not do it, and
        // without that no view holder exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's options menu, as its toolbar holds it. */
    private static Menu menu(Audio570542 activity) {
        // The options menu lives on the toolbar, not on the Activity's default action bar.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private static void contextItem(Audio570542 activity, int position, int group) {
        // Builds the context menu the row would show, through the row's own context menu handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose group id matches is chosen; menus identify their entries by
            // group here.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        // Fails loudly when the row offers no entry of that group, such as track info on a row
        // that does not support it.
        throw new AssertionError("no context menu entry of group " + group);
    }

    /**
     * Asks a row for track info and waits for dialog 2. Robolectric's showDialog prepares a dialog
     * only when it creates it, so the dialog of an earlier lookup is removed first.
     */
    private static Dialog trackInfo(Audio570542 activity, int position) {
        activity.removeDialog(2);
        contextItem(activity, position, 6);
        // The lookup is finished once infoTask is null, and the info dialog is ready when it shows
        // and holds the title view.
        waitFor(() -> activity.infoTask == null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
