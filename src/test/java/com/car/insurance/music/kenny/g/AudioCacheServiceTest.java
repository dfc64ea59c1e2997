/*
 * Drives AudioCacheService with DOWNLOAD and DELETE intents against a local HTTP server, then runs
 * by reflection each service that the program starts and collects the local broadcasts the cache
 * sends. Each test sends one or two intents through send, which starts the command and then drains
 * the started services. The broadcasts list is cleared after setup and between steps, so only
 * checks that exactly one broadcast arrived and that it has the expected action and URL.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** DOWNLOAD and DELETE through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for actions; E adds the ".extra." segment that extra keys use.
     */
    private static final String P = "com.car.insurance.music.kenny.g.";
    private static final String E = P + "extra.";
    /**
     * A short body whose exact bytes are compared after download.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Collects every matching local broadcast in arrival order, for only and the error test to
     * inspect.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Makes StorageHelper.isAvailable report true, so the cache uses external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the thread that executes them, so their results exist when
        // send returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", AUDIO);
        serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        // A 404 with no body and no content type: one of the two failure cases.
        serve("/missing.mp3", 404, null, new byte[0]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Broadcasts that carry the default category still match; intents without categories match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registers the map under "audio_cache.dat" and selects it; later tests read that file
        // back from disk.
        AudioCacheService.registerMap("audio_cache.dat", null);
        service.selectFile("audio_cache.dat");
        // Selecting a file may start services, so they run now, and their broadcasts are cleared
        // before the test begins.
        runStartedServices();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver behind.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroying the service and stopping the server keeps one test's state from reaching the
        // next.
        service.onDestroy();
        server.stop(0);
    }

    @Test
    public void downloadPutsFileInCacheAndRecordsIt() throws Exception {
        String url = base + "/song.mp3";
        send(download(url));

        File file = new File(service.getPath(url));
        // The file must sit directly in the app's external cache directory.
        assertEquals(context.getExternalCacheDir(), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(file.getPath(), only("DOWNLOADED", url).getStringExtra(E + "TO_PATH"));
        // A fresh map loaded from the file proves that the record was saved, not only held in
        // memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "audio_cache.dat", new CacheTracker());
        assertTrue(saved.getItem(url).pinned);
        assertEquals(file.getName(), saved.getItem(url).fileName);
        // After the download finishes, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedUrlReportsAlreadyInCacheAndAutoplays() throws Exception {
        String url = base + "/song.mp3";
        send(download(url));
        broadcasts.clear();
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        // The second DOWNLOAD carries a PendingIntent that starts AudioService with PLAY, to be
        // sent because the file is already cached.
        send(download(url).putExtra(E + "AUTOPLAY", true)
                .putExtra(E + "AUTOPLAY_INTENT", PendingIntent.getService(context, 1, play, 0)));

        assertEquals(service.getPath(url), only("ALREADY_IN_CACHE", url).getStringExtra(E + "TO_PATH"));
        // runStartedServices stops at AudioService intents, so the PLAY intent is still queued
        // here.
        assertEquals(P + "audio.action.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // No download was started, so the service must not stay in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndReportsDeleted() throws Exception {
        String url = base + "/song.mp3";
        send(download(url));
        broadcasts.clear();
        File file = new File(service.getPath(url));
        // The DELETE carries only the URL; the service derives the file path itself.
        send(new Intent(P + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", url));

        assertFalse(file.exists());
        assertEquals(file.getPath(), only("DELETED", url).getStringExtra(E + "TO_PATH"));
        // The item still exists after deletion but is no longer pinned.
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void failedDownloadsReportError() throws Exception {
        // An HTTP error, and a page where audio was expected.
        for (String url : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            send(download(url));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getPath(url)).exists());
        }
        // Exactly one ERROR broadcast per failed URL, so two in all.
        assertEquals(2, broadcasts.size());
        for (Intent b : broadcasts) {
            assertEquals(P + "AudioCache.broadcast.ERROR", b.getAction());
        }
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/song.mp3";
        // The command starts but its download service is not run, so the download is still pending
        // when the selected file changes.
        service.onStartCommand(download(url), 0, 1);
        AudioCacheService.registerMap("other_cache.dat", new AudioCacheMap());
        service.selectFile("other_cache.dat");
        // The download runs only now, after other_cache.dat was selected; its result must still
        // land in audio_cache.dat, the file selected when it started.
        runStartedServices();

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "audio_cache.dat", new CacheTracker());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
        assertEquals(url, only("DOWNLOADED", url).getStringExtra(E + "FROM_URI"));
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // In com.sun.net.httpserver, a length of -1 means no body follows; otherwise the exact
            // body length is declared.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", url);
    }

    private void send(Intent intent) throws Exception {
        // A start id of 1 is passed each time; runStartedServices then runs whatever the command
        // started.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** Runs each IntentService the program started, delivering local broadcasts in between. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Posted work and local broadcasts are delivered before the started services are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops while a started service is queued, stopping at the first AudioService intent so
        // that tests can still inspect it.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                && !next.getComponent().getClassName().equals(AudioService.class.getName()); ) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Services started while one is handled join the queue and run in a later pass of the
            // loop.
            Class<Service> type = (Class<Service>) Class.forName(next.getComponent().getClassName());
            Service started = Robolectric.buildService(type, next).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is protected, so it is called through reflection with access turned
            // on.
            handle.setAccessible(true);
            handle.invoke(started, next);
            // Local broadcasts are posted to the main looper, so idling after each service
            // delivers them before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent only(String action, String url) {
        // Fails unless exactly one broadcast arrived since the last clear.
        assertEquals(1, broadcasts.size());
        Intent b = broadcasts.get(0);
        assertEquals(P + "AudioCache.broadcast." + action, b.getAction());
        assertEquals(url, b.getStringExtra(E + "FROM_URI"));
        return b;
    }
}
