package com.car.insurance.music.kenny.g;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside hosts that the rich playlist of screen Audio570542 names: the remote
 * music host and the SHOUTcast stream server. It serves, on 127.0.0.1:
 * <ul>
 * <li>{@code /remote.mp3}: a small tagged MP3 (the bytes handed to it, or one it builds);</li>
 * <li>{@code /7.html}: a SHOUTcast v1 status page, built when asked from the open stream
 * connections, the frames' bitrate and the song title it is set to;</li>
 * <li>{@code /list.m3u}: an M3U list of two entries, {@code /remote.mp3} and the live stream;</li>
 * <li>{@code /}: the live stream, a few KB of silent MP3 frames.</li>
 * </ul>
 * Run it with {@code java -cp target/classes com.car.insurance.music.kenny.g.StreamStandInServer
 * [port] [mp3 file] [song title]} (port 8765 by default), or start it from a test.
 */
public class StreamStandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SONG_TITLE = "Stand-in Song - Live";
    /** The most listeners the server is set to take, as its status page reports. */
    public static final int MAX_LISTENERS = 100;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono: 417 bytes a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc0};
    private static final int FRAME_SIZE = 417;
    /** MPEG-1 layer III bitrates in kbit/s, by the bitrate index of a frame header. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int port;
    private final byte[] remoteMp3;
    private final String songTitle;
    /** The client address of each stream connection that is open. */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port      the port, 0 for any free one
     * @param remoteMp3 the bytes of /remote.mp3, or null for a built-in tagged file
     */
    public StreamStandInServer(int port, byte[] remoteMp3) {
        this(port, remoteMp3, DEFAULT_SONG_TITLE);
    }

    public StreamStandInServer(int port, byte[] remoteMp3, String songTitle) {
        this.port = port;
        this.remoteMp3 = remoteMp3 != null ? remoteMp3 : taggedMp3();
        this.songTitle = songTitle;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/remote.mp3", reply("audio/mpeg", remoteMp3));
        server.createContext("/7.html", statusPage());
        String base = "http://127.0.0.1:" + getPort();
        String list = "#EXTM3U\n#EXTINF:1,Stand-in Remote One\n" + base + "/remote.mp3\n"
                + "#EXTINF:-1,Stand-in Live\n" + base + "/\n";
        server.createContext("/list.m3u", reply("audio/x-mpegurl", list.getBytes(UTF_8)));
        // The stream ends after ten frames of 417 bytes each, 4170 bytes in all, and it is
        // answered as plain HTTP 200 with only a Content-Type. A real SHOUTcast v1 server keeps a
        // live stream going until the listener leaves and answers with an ICY status line and icy-
        // headers.
        server.createContext("/", stream(reply("audio/mpeg", silentFrames(10))));
        // Requests are served side by side, so the status page sees the streams that are open.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** The port it listens on (the chosen one when started on port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        byte[] mp3 = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        StreamStandInServer standIn = new StreamStandInServer(port, mp3, args.length > 2 ? args[2] : DEFAULT_SONG_TITLE);
        standIn.start();
        System.out.println("Stand-in stream server on http://127.0.0.1:" + standIn.getPort() + "/");
    }

    /**
     * Answers with the body; a path under a context that is not the context itself is not found.
     */
    private static HttpHandler reply(final String contentType, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath());
                exchange.getResponseHeaders().set("Content-Type", found ? contentType : "text/html");
                byte[] answer = found ? body : "<html><body>Not found</body></html>".getBytes(UTF_8);
                exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        };
    }

    /**
     * The status line: current listeners, stream status (1: serving), peak listeners, maximum
     * listeners, unique listeners (distinct client addresses), bitrate and song title.
     */
    private HttpHandler statusPage() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String line;
                synchronized (listeners) {
                    line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + new HashSet<InetAddress>(listeners).size() + "," + BITRATES[(FRAME_HEADER[2] >> 4) & 0x0f]
                            + "," + songTitle;
                }
                reply("text/html", ("<html><body>" + line + "</body></html>").getBytes(UTF_8)).handle(exchange);
            }
        };
    }

    /** Counts a request for the stream itself ("/") as a listener while it is served. */
    private HttpHandler stream(final HttpHandler frames) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestURI().getPath().equals("/")) {
                    frames.handle(exchange);
                    return;
                }
                InetAddress client = exchange.getRemoteAddress().getAddress();
                synchronized (listeners) {
                    listeners.add(client);
                    peakListeners = Math.max(peakListeners, listeners.size());
                }
                try {
                    frames.handle(exchange);
                } finally {
                    synchronized (listeners) {
                        listeners.remove(client);
                    }
                }
            }
        };
    }

    private static byte[] silentFrames(int count) {
        byte[] frames = new byte[count * FRAME_SIZE];
        for (int i = 0; i < count; i++) {
            System.arraycopy(FRAME_HEADER, 0, frames, i * FRAME_SIZE, FRAME_HEADER.length);
        }
        return frames;
    }

    /** An ID3v2.3 tag (ISO-8859-1 text frames) followed by a second of silence. */
    private static byte[] taggedMp3() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "Stand-in Remote Song"}, {"TPE1", "Stand-in Artist"},
                {"TALB", "Stand-in Album"}, {"TYER", "2024"}, {"TCON", "Ambient"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(Charset.forName("ISO-8859-1"));
            frames.write(tag[0].getBytes(UTF_8), 0, 4);
            int size = text.length + 1;
            frames.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        byte[] audio = silentFrames(38);
        file.write(audio, 0, audio.length);
        return file.toByteArray();
    }
}
