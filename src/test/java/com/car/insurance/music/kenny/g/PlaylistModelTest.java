/*
 * Exercises Playlist and PlaylistAdapter with no service running. The first test builds a playlist
 * from a screen's resource arrays and checks the rows that a RecyclerView draws for it, including
 * the current-track indicator and the click and context-menu callbacks. The second serves an M3U
 * list from a local HTTP server and checks that playlist-typed entries are replaced by the list's
 * tracks, while entries that cannot be fetched are dropped. The third saves a playlist through
 * PlaylistLoader and loads it back, comparing modes, folder and current track.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;


import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A screen's four arrays become its playlist, and the adapter's rows show it. */
    @Test
    public void expanderBuildsPlaylistFromArraysAndAdapterShowsIt() {
        // Whether a screen is expandable depends on its types and files arrays; these two screens
        // give opposite answers.
        assertFalse(Playlist.isExpandable(context, R.array.Audio570546_track_types, R.array.Audio570546_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio570542_track_types, R.array.Audio570542_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio570546/playlist_4";
        // addTracks returns the expander, and the id set after it is still used by build.
        expander = expander.addTracks(context, R.array.Audio570546_track_files, R.array.Audio570546_track_titles,
                R.array.Audio570546_track_descriptions, R.array.Audio570546_track_types);
        expander.id = "Audio570546";
        Playlist playlist = expander.build();
        assertEquals(2, playlist.size());
        // An asset's URI is its bare file name, without the folder.
        assertEquals("track2.mp3", playlist.getUri(1));
        assertTrue(playlist.getItem(0).isAsset());
        // Making index 1 current is what shows the indicator on the second row below.
        playlist.setCurrentIndex(1);

        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio570546));
        // Exact 480 × 800 specs give the list enough height to lay out both rows as children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("Track 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Placeholder tone, 1.5 s", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // The current row's indicator is VISIBLE; the other rows use INVISIBLE, not GONE, so they
        // keep the indicator's space.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());

        row.performClick();
        // Building a context menu on the row should reach the menu listener with the row's
        // position.
        row.createContextMenu(new ContextMenuBuilder(context));
        assertEquals(1, (int) clicks.get(0));
        assertEquals(1, (int) menus.get(0));
    }

    /** An expandable entry is replaced by its M3U list's tracks; one that cannot be fetched is left out. */
    @Test
    public void expanderReplacesPlaylistEntriesWithTheirListAndDropsFailedOnes() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: a duration of -1 marks a live stream titled Radio One, and 120 seconds
            // marks an ordinary song.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n#EXTINF:120,Song\nhttp://127.0.0.1/song.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio570542/playlist_1");
            // Three inputs give 1 asset + 2 tracks from list.m3u + 0 from missing.m3u (no handler,
            // so the fetch fails) = 3 items.
            Playlist playlist = expander.addTracks(
                    new String[] {"track1.mp3", base + "/list.m3u", base + "/missing.m3u"},
                    new String[] {"Track 1", "List", "Missing"},
                    new String[] {"d1", "d2", "d3"},
                    new String[] {"asset", "playlist", "playlist"}).build();
            assertEquals(3, playlist.size());
            // The title comes from the EXTINF line, not from the "List" title given to the entry.
            assertEquals("Radio One", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("http://127.0.0.1/song.mp3", playlist.getUri(2));
            assertTrue(playlist.getItem(2).isDownloadable());
            assertEquals("id", playlist.id);
        } finally {
            // In finally so the port is released even when an assertion fails; 0 means stop with
            // no delay.
            server.stop(0);
        }
    }

    /** The shuffle and repeat modes and the current track survive a save and load of the JSON file. */
    @Test
    public void modesRoundTripThroughLoaderJson() throws Exception {
        // Id and folder go through the constructor, while the modes and current index are set as
        // fields before build.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio570548", "Audio570548/playlist_6");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.currentIndex = 1;
        Playlist saved = expander.addTracks(context, R.array.Audio570548_track_files, R.array.Audio570548_track_titles,
                R.array.Audio570548_track_descriptions, R.array.Audio570548_track_types).build();
        new Playlist.PlaylistLoader(saved).save(context, "modes.json");

        // A loader built with no playlist reads the file, and toPlaylist turns what it read back
        // into a Playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "modes.json");
        Playlist loaded = loader.toPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loaded.isSameAs(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Audio570548/playlist_6", loaded.folder);
        // The current index survived, because the current items match.
        assertTrue(loaded.getCurrentItem().isSameAs(saved.getCurrentItem()));
        // An album that was never set stays null after the round trip.
        assertNull(loaded.getItem(0).album);
    }
}
