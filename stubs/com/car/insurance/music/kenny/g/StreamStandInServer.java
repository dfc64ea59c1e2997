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

/**
 * Stand-in for the outside hosts that the rich playlist of screen Audio570542 names: the remote
 * music host and the SHOUTcast stream server. It serves, on 127.0.0.1:
 * <ul>
 * <li>{@code /remote.mp3}: a small tagged MP3 (the bytes handed to it, or one it builds);</li>
 * <li>{@code /7.html}: a SHOUTcast v1 status page;</li>
 * <li>{@code /list.m3u}: an M3U list of two entries, {@code /remote.mp3} and the live stream;</li>
 * <li>{@code /}: the live stream, a few KB of silent MP3 frames.</li>
 * </ul>
 * Run it with {@code java -cp target/classes com.car.insurance.music.kenny.g.StreamStandInServer
 * [port] [mp3 file]} (port 8765 by default), or start it from a test.
 */
public class StreamStandInServer {

    public static final int DEFAULT_PORT = 8765;
    static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Stand-in Song - Live</body></html>";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono: 417 bytes a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc0};
    private static final int FRAME_SIZE = 417;

    private final int port;
    private final byte[] remoteMp3;
    private HttpServer server;

    /**
     * @param port      the port, 0 for any free one
     * @param remoteMp3 the bytes of /remote.mp3, or null for a built-in tagged file
     */
    public StreamStandInServer(int port, byte[] remoteMp3) {
        this.port = port;
        this.remoteMp3 = remoteMp3 != null ? remoteMp3 : taggedMp3();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/remote.mp3", reply("audio/mpeg", remoteMp3));
        server.createContext("/7.html", reply("text/html", STATUS_PAGE.getBytes(UTF_8)));
        String base = "http://127.0.0.1:" + getPort();
        String list = "#EXTM3U\n#EXTINF:1,Stand-in Remote One\n" + base + "/remote.mp3\n"
                + "#EXTINF:-1,Stand-in Live\n" + base + "/\n";
        server.createContext("/list.m3u", reply("audio/x-mpegurl", list.getBytes(UTF_8)));
        server.createContext("/", reply("audio/mpeg", silentFrames(10)));
        server.start();
    }

    /** The port it listens on (the chosen one when started on port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        byte[] mp3 = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        StreamStandInServer standIn = new StreamStandInServer(port, mp3);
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
