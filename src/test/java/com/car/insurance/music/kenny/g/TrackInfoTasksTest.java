/*
 * Runs MetadataLoader, AssetInfoTask and ArtworkLoadTask under Robolectric against two local HTTP
 * servers and against temp-file descriptors. Each test passes a fresh Recorder as the task's
 * callback and waits through finish. It then asserts the order of the callbacks and the fields
 * they received. The StreamStandInServer stands for the live stream and the tagged remote file. A
 * plain HttpServer serves hand-written status lines. The id3v2, frame and id3v1 helpers build tag
 * bytes, so every expected string can be traced back to the bytes written.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The lookups behind the track info dialog: a live stream's status page, and the tags of an asset
 * and of a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private StreamStandInServer standIn;
    private String standInUrl;
    private HttpServer pages;
    private String pagesUrl;

    @Before
    public void startServers() throws IOException {
        standIn = new StreamStandInServer(0, null);
        standIn.start();
        standInUrl = "http://127.0.0.1:" + standIn.getPort();
        // This server also binds to port 0, so its real port is read back only after start.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pages.createContext("/commas/7.html", page("<html><body>2,1,4,50,3,64,Band, The - Song, Part 2</body></html>"));
        pages.createContext("/html/7.html", page("<html><head><title>Stream</title></head><body>Now playing</body></html>"));
        pages.start();
        pagesUrl = "http://127.0.0.1:" + pages.getAddress().getPort();
    }

    @After
    public void stopServers() {
        standIn.stop();
        pages.stop(0);
    }

    @Test
    public void liveStreamStatusIsReadFromItsStatusPage() throws Exception {
        Recorder recorder = finish(new MetadataLoader(recorder()).execute(standInUrl + "/"));

        assertEquals("[loaded]", recorder.calls.toString());
        TrackMetadata m = recorder.metadata;
        assertArrayEquals(new int[]{0, 1, 0, 100, 0, 128}, new int[]{m.currentListeners, m.online,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Stand-in Song - Live", m.getSongTitle());
    }

    @Test
    public void statusLineFieldsInOrderAndSongTitleMayHoldCommas() throws Exception {
        Recorder recorder = finish(new MetadataLoader(recorder()).execute(pagesUrl + "/commas"));

        TrackMetadata m = recorder.metadata;
        assertArrayEquals(new int[]{2, 1, 4, 50, 3, 64}, new int[]{m.currentListeners, m.online,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        // The fields are split at the first six commas only, so the commas inside the title
        // survive.
        assertEquals("Band, The - Song, Part 2", recorder.metadata.getSongTitle());
    }

    @Test
    public void failedLookupReportsUrlAndCodeThenEndsWithNull() throws Exception {
        String notAStatusLine = pagesUrl + "/html";
        String noStatusPage = standInUrl + "/remote.mp3";
        // Binding to a free port and closing the socket again leaves a port with nothing
        // listening, so the connection fails.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();

        // Every failure calls onError with the URL exactly as passed, and only then calls
        // onLoaded(null). The codes are -1 for a page without a status line, -3 for a missing
        // status page and -2 when no connection can be made.
        assertEquals("[error " + notAStatusLine + " -1, loaded null]",
                finish(new MetadataLoader(recorder()).execute(notAStatusLine)).calls.toString());
        assertEquals("[error " + noStatusPage + " -3, loaded null]",
                finish(new MetadataLoader(recorder()).execute(noStatusPage)).calls.toString());
        assertEquals("[error " + unreachable + " -2, loaded null]",
                finish(new MetadataLoader(recorder()).execute(unreachable)).calls.toString());
    }

    @Test
    public void assetTagsAreReadFromTheDescriptorRange() throws Exception {
        // The 400 zero bytes after the tag stand for the audio.
        byte[] track = concat(id3v2(3,
                frame("TIT2", 0, latin1("Asset Song")), frame("TPE1", 0, latin1("Asset Artist")),
                frame("TALB", 0, latin1("Asset Album")), frame("TYER", 0, latin1("1999")),
                frame("TCON", 0, latin1("Jazz")), frame("COMM", 0, latin1("engNote\0A player's note"))),
                new byte[400]);
        // Like an asset inside the apk, other bytes lie before and after the range: here another
        // file with an ID3v1 tag, whose comment must not show.
        AssetFileDescriptor descriptor = descriptor(concat(new byte[300], track, new byte[200], id3v1("Other")),
                300, track.length);

        TrackInfo info = finish(new AssetInfoTask(recorder()).execute(descriptor)).info;

        // The empty last field shows that neither the COMM text nor the ID3v1 comment outside the
        // range ended up in description.
        assertEquals("Asset Song|Asset Artist|Asset Album|1999|Jazz|", describe(info));
    }

    @Test
    public void tagsOfEveryEncodingAndId3v1AreRead() throws Exception {
        // There is one frame for each ID3v2 text encoding: 3 is UTF-8, 1 is UTF-16 led by a byte
        // order mark (U+FEFF written big-endian), 2 is UTF-16BE without one, and 0 is Latin-1.
        byte[] track = concat(id3v2(4,
                frame("TIT2", 3, utf8("Caf\u00e9 \u266b")), frame("TPE1", 1, utf16("\ufeffS\u00f8ren")),
                frame("TALB", 2, utf16("Big \u00c5lbum")), frame("TDRC", 0, latin1("2021-06-01"))),
                new byte[400], id3v1("Old title"));
        byte[] untagged = new byte[400];

        TrackInfo info = finish(new AssetInfoTask(recorder()).execute(descriptor(track, 0, track.length))).info;
        // The year is cut from the TDRC date "2021-06-01" to "2021". Genre is an empty string
        // because there is no TCON frame. The description comes from the ID3v1 comment, while the
        // v1 title "Old title" does not replace the v2 title.
        assertEquals("Caf\u00e9 \u266b|S\u00f8ren|Big \u00c5lbum|2021||v1 comment", describe(info));
        // A file with neither tag gives a null TrackInfo.
        assertNull(finish(new AssetInfoTask(recorder()).execute(descriptor(untagged, 0, untagged.length))).info);
    }

    @Test
    public void remoteFileTagsAreReadAfterDownload() throws Exception {
        Recorder recorder = finish(new ArtworkLoadTask(recorder()).execute(standInUrl + "/remote.mp3"));

        assertEquals("Stand-in Remote Song|Stand-in Artist|Stand-in Album|2024|Ambient|",
                describe(recorder.info));
        assertEquals("[info null]", finish(new ArtworkLoadTask(recorder()).execute(standInUrl + "/missing.mp3")).calls.toString());
    }

    /** Waits for the started task and lets its result reach the main thread. */
    private Recorder finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends, or throws after ten seconds. The result
        // callback is posted to the main looper, and Robolectric runs it only when the looper is
        // idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // This is the Recorder from the latest recorder() call, so recorder() must be called
        // inside the execute that is being finished.
        return lastRecorder;
    }

    private Recorder lastRecorder;

    private Recorder recorder() {
        lastRecorder = new Recorder();
        return lastRecorder;
    }

    /**
     * A single callback object for all three tasks. calls keeps the order of the callbacks, and
     * the fields keep the last value passed.
     */
    private static class Recorder implements MetadataLoader.LoadCallback, TrackInfoCallback {
        final List<String> calls = new ArrayList<>();
        TrackMetadata metadata;
        TrackInfo info;

        @Override
        public void onLoaded(TrackMetadata m) {
            calls.add(m == null ? "loaded null" : "loaded");
            metadata = m;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info == null ? "info null" : "info");
            this.info = info;
        }
    }

    /**
     * A null field would print as "null", so an empty slot in an expected string means an empty
     * string.
     */
    private static String describe(TrackInfo info) {
        return info.title + "|" + info.artist + "|" + info.album + "|" + info.year + "|" + info.genre + "|"
                + info.description;
    }

    private static HttpHandler page(final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The exact body length is sent as Content-Length, so the reader knows where the
                // page ends.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    /**
     * The temp file holds the whole byte array. start and length mark the asset's range within it,
     * the way an asset lies inside a larger file.
     */
    private static AssetFileDescriptor descriptor(byte[] file, long start, long length) throws IOException {
        File f = File.createTempFile("asset", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), start, length);
    }

    /** An ID3v2 tag; sizes are under 128, where v2.3's plain and v2.4's sync-safe sizes agree. */
    private static byte[] id3v2(int version, byte[]... frames) {
        byte[] body = concat(frames);
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7f)},
                body);
    }

    private static byte[] frame(String id, int encoding, byte[] text) {
        // The size counts the encoding byte plus the text, e.g. "Jazz" gives 5. Only the low byte
        // of the four size bytes is written.
        int size = text.length + 1;
        // Layout: the 4-byte id, 4 size bytes, 2 zero flag bytes, the encoding byte, then the
        // text.
        return concat(latin1(id), new byte[]{0, 0, 0, (byte) size, 0, 0, (byte) encoding}, text);
    }

    private static byte[] id3v1(String title) {
        byte[] tag = new byte[128];
        // The tag is "TAG" followed by the title, and the remaining title bytes stay zero.
        System.arraycopy(latin1("TAG" + title), 0, tag, 0, 3 + title.length());
        // The comment field starts at offset 97, after the 3-byte marker, the 30-byte title,
        // artist and album fields and the 4-byte year.
        System.arraycopy(latin1("v1 comment"), 0, tag, 97, 10);
        return tag;
    }

    private static byte[] latin1(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] utf16(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
