/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause and
 * next intents, then checking the service's getters, its foreground notification and the local
 * broadcasts it sends. Setup registers media info for the two asset tracks so the shadow media
 * player can prepare them with a fixed duration, and it registers a receiver that records every
 * state-change and error broadcast in arrival order. Each test builds a playlist, hands it to the
 * service and idles the main looper after every command, so queued callbacks and broadcasts have
 * run before anything is asserted. The service created in setUp is destroyed after each test.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ID = "com.car.insurance.music.kenny.g.Audio570543";
    private static final String FOLDER = "Audio570543/playlist_2";
    private static final String LIVE_URL = "http://127.0.0.1:8765/";
    /**
     * Length in milliseconds given to every registered asset track; the end-of-list test idles
     * just past it so that the track completes.
     */
    private static final int DURATION = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread in the order the service sends; tests that look at
     * one command at a time clear it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Kept so that tearDown can drive the same service through onDestroy.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // A new FileDescriptor comes with every openFd, so asset sources are keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            // Each asset is opened only to read its start offset and length, and it is closed
            // straight after registration.
            AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + track);
            // MediaInfo(DURATION, 0) gives each track 1000 ms of playback and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            fd.close();
        }
        // One filter takes both actions; adding CATEGORY_DEFAULT lets it also match broadcasts
        // that carry that category.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here; no start command is delivered until a test calls send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * The file names double as titles, the descriptions are an all-null array of the same length,
     * and the playlist id is ID, which the notification test later expects as the target class
     * name.
     */
    private static Playlist playlist(String[] files, String[] types) {
        return new Playlist.PlaylistExpander(ID, FOLDER)
                .addTracks(files, files, new String[files.length], types).build();
    }

    /**
     * Actions that take no track pass -1 as the index; the start id is always 1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts and posted player callbacks run on the main looper, so without this
        // idle the assertions would see the state before the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every state broadcast must carry player type 0; error broadcasts are skipped and the state
     * strings are returned in send order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                assertEquals(0, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /** PLAY plays an asset in the foreground, PAUSE pauses it; both are broadcast. */
    @Test
    public void playThenPauseBroadcastsStates() {
        Playlist playlist = playlist(new String[] {"track1.mp3", "track2.mp3"}, new String[] {"asset", "asset"});
        service.setPlaylist(playlist);

        // Index 1 is the second track, so its file name is the expected now-playing text.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("track2.mp3", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent behind the notification's content intent shows which screen a tap on
        // the notification opens.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // After pause the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
    }

    /** At the end of the list: OFF stops, ONE_TRACK repeats the track, ALL_TRACKS wraps; NEXT wraps only with ALL_TRACKS. */
    @Test
    public void endOfListFollowsRepeatMode() {
        Playlist playlist = playlist(new String[] {"track1.mp3", "track2.mp3"}, new String[] {"asset", "asset"});
        service.setPlaylist(playlist);
        // modes, index and stateAfterEnd are read in step: OFF and ONE_TRACK keep index 1 while
        // ALL_TRACKS wraps to 0, and only OFF ends Stopped.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        int[] index = {1, 1, 0};
        String[] stateAfterEnd = {"Stopped", "Playing", "Playing"};
        for (int i = 0; i < modes.length; i++) {
            // The same playlist and service are reused across passes, so each pass starts by
            // playing track 1 again to reset the position.
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 1);
            // NEXT from the last track: OFF and ONE_TRACK stay on index 1, ALL_TRACKS wraps to
            // index 0.
            send(service.getNextAction(), -1);
            assertEquals(modes[i].name(), index[i], playlist.getCurrentIndex());

            send(service.getPlayAction(), 1);
            // Idling 1010 ms passes the 1000 ms duration, so the completion handling runs: OFF
            // stops at index 1, ONE_TRACK replays index 1, ALL_TRACKS wraps to 0 and plays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
            assertEquals(modes[i].name(), index[i], playlist.getCurrentIndex());
            assertEquals(modes[i].name(), stateAfterEnd[i], service.getPlaybackState().name());
        }
    }

    /** A live stream that fails and an asset that is missing both end in ERROR and Stopped. */
    @Test
    public void failingStreamAndMissingAssetBroadcastError() {
        // A duration of -1 marks the stream as having no length, and the error is scheduled at
        // offset 0 so it fires as soon as playback starts.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE_URL), live);
        // missing.mp3 has no asset in the folder and no registered media info, so it fails on the
        // asset path rather than on the player.
        service.setPlaylist(playlist(new String[] {LIVE_URL, "missing.mp3"}, new String[] {"live", "asset"}));

        for (int index = 0; index < 2; index++) {
            // Cleared on each pass so the indexes below count only this command's broadcasts.
            broadcasts.clear();
            send(service.getPlayAction(), index);
            assertTrue(service.isStopped());
            // The error is expected second to last, just before the final Stopped state broadcast.
            Intent error = broadcasts.get(broadcasts.size() - 2);
            assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
            assertNotNull(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            assertEquals("Stopped", states().get(states().size() - 1));
        }
    }
}
