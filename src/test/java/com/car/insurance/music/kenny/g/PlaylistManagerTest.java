/*
 * Calls the playlist manager's onHandleIntent directly on the test thread with action intents
 * built from string prefixes, idles the main looper so its local broadcasts arrive, then reads the
 * static status and the recorded broadcasts. expandAndSave seeds the static current playlist,
 * expands it from resource arrays and saves it to FILE; the load tests depend on that file. The
 * current playlist and the status are static, so they carry over from one handled intent to the
 * next within a test, which is why the tests clear the current playlist before loading.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A playlist manager's LOAD, EXPAND, SAVE and CANCEL, read back from its broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.";
    /**
     * Extras use this prefix, which differs from the one used for actions and broadcasts.
     */
    private static final String EXTRA = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";
    private static final String FILE = "Audio570546_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio570546_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Every broadcast the manager can send is subscribed to, so lastAction always sees the
        // final one.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs; intents are then handed to onHandleIntent synchronously by handle.
        manager = Robolectric.buildService(Audio570546_PlaylistManager.class).create().get();
    }

    /**
     * Clears earlier broadcasts first, so index 0 and lastAction refer to this intent alone, and
     * returns the status enum's name.
     */
    private String handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio570546_PlaylistManager.getStatus(app).name();
    }

    private Intent load(String file, long maxAge) {
        return new Intent(PREFIX + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Keeps the text after the last dot; for example PREFIX + "broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_SAVED". It throws when nothing was broadcast.
     */
    private String lastAction() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private void expandAndSave() {
        // The seed has no tracks; folder, repeat mode and id are set on its fields so the saved
        // file carries them.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.folder = "Audio570546/playlist_4";
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        seed.id = "com.car.insurance.music.kenny.g.Audio570546";
        Audio570546_PlaylistManager.setCurrentPlaylist(seed.build());
        // With SAVE_AFTER_EXPANDING set, a single EXPAND both expands and writes FILE, and the
        // final status is SAVED.
        assertEquals("SAVED", handle(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio570546_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio570546_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio570546_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio570546_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
    }

    @Test
    public void expandSavesThenLoadIsFresh() {
        expandAndSave();
        // The expand broadcast comes first and the save broadcast last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastAction());
        // Without this, the load could hand back the seeded playlist instead of rebuilding one
        // from the file.
        Audio570546_PlaylistManager.setCurrentPlaylist(null);

        // The file was written moments ago, well within one day, so it is FRESH.
        assertEquals("FRESH", handle(load(FILE, DAY)));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals("com.car.insurance.music.kenny.g.Audio570546", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio570546_PlaylistManager.getCurrentPlaylist();
        // The two tracks come from the Audio570546 arrays, while folder and repeat mode are
        // restored from the file.
        assertEquals(2, loaded.size());
        assertEquals("Audio570546/playlist_4", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadPastMaximumAgeIsStaleMissingFileIsNotFoundBrokenFileIsError() throws Exception {
        expandAndSave();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is moved one day and one minute back, one minute past the maximum age, so
        // the next load is STALE.
        json.put("timestamp", System.currentTimeMillis() - DAY - 60000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("STALE", handle(load(FILE, DAY)));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        // The reason for not loading also travels in the broadcast's STATUS extra.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 accepts any age.
        assertEquals("FRESH", handle(load(FILE, 0L)));

        // A file name with no file behind it gives NOT_FOUND in both the status and the broadcast.
        assertEquals("NOT_FOUND", handle(load("missing.json", DAY)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist ends the load as an error, not as a load still running.
        Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", handle(load(FILE, DAY)));
    }

    @Test
    public void emptyFileNameIsErrorLoadingAndCancelDropsLaterLoad() {
        // An empty file name ends as ERROR_LOADING with a plain ERROR broadcast, without touching
        // any file.
        assertEquals("ERROR_LOADING", handle(load("", DAY)));
        assertEquals("ERROR", lastAction());

        expandAndSave();
        // The cancel goes through onStartCommand; the load handled after it ends as
        // CANCELLED_LOADING with an ERROR broadcast, and the service stops itself.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", handle(load(FILE, DAY)));
        assertEquals("ERROR", lastAction());
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }
}
