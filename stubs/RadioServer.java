package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' servers (not the real thing): a small HTTP server on the loopback
 * address that serves one station. It serves
 * <ul>
 * <li>{@code /stream}: the live stream, a short generated tone looped for as long as the client reads;</li>
 * <li>{@code /tone.wav}: a remote audio file;</li>
 * <li>{@code /radio.pls}: a playlist that lists the remote file and the stream;</li>
 * <li>{@code /7.html}: the station's stats line, computed from its own state: current listeners
 * (open stream connections), status, peak, max, unique listeners, bitrate and the song it sends.</li>
 * </ul>
 * Run it with {@code java stubs/RadioServer.java [port]} (default 8000).
 */
public class RadioServer {
    public static final int DEFAULT_PORT = 8000;
    public static final int MAX_LISTENERS = 32;
    public static final String SONG = "Stand-in Radio - Tone 440 Hz, looped";

    static final int SAMPLE_RATE = 8000;
    /** 16-bit mono samples: 8000 * 16 bits = 128 kbps. */
    public static final int BITRATE = SAMPLE_RATE * 16 / 1000;

    private final HttpServer server;
    private final byte[] tone = tone(SAMPLE_RATE);
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peak;

    public RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/stream", this::stream);
        server.createContext("/tone.wav", e -> send(e, 200, "audio/x-wav", wav(tone, tone.length)));
        server.createContext("/radio.pls", e -> send(e, 200, "audio/x-scpls", pls().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/7.html", e -> send(e, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", e -> send(e, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
    }

    public static RadioServer start(int port) throws IOException {
        RadioServer radio = new RadioServer(port);
        radio.server.start();
        return radio;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    String pls() {
        return "[playlist]\n"
                + "File1=" + url("/tone.wav") + "\nTitle1=Tone file\nLength1=1\n"
                + "File2=" + url("/stream") + "\nTitle2=Tone stream\nLength2=-1\n"
                + "NumberOfEntries=2\nVersion=2\n";
    }

    /**
     * The stats line always reports status 1 and the same song here, whereas a station's own
     * server reports in that field whether a source is connected and gives the title it is
     * currently sending.
     */
    synchronized String stats() {
        return "<html><body>" + listeners + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + BITRATE + "," + SONG + "</body></html>";
    }

    private void stream(HttpExchange e) throws IOException {
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            uniqueListeners.add(e.getRemoteAddress().getAddress().getHostAddress() + " "
                    + e.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            e.getResponseHeaders().set("Content-Type", "audio/x-wav");
            e.getResponseHeaders().set("icy-name", "Stand-in Radio");
            e.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            e.sendResponseHeaders(200, 0);
            OutputStream out = e.getResponseBody();
            out.write(wav(new byte[0], -1));
            // One second of tone a second, until the listener goes away.
            while (true) {
                out.write(tone);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners--;
            }
            e.close();
        }
    }

    private static void send(HttpExchange e, int code, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, body.length);
        e.getResponseBody().write(body);
        e.close();
    }

    /** One second of a 440 Hz sine wave, 16-bit little-endian mono. */
    static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 12000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** A WAV file holding pcm; a dataLength of -1 writes the open-ended header of a stream. */
    static byte[] wav(byte[] pcm, int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength < 0 ? -1 : 36 + dataLength);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).put(pcm);
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in radio server on " + radio.url("/") + " (Ctrl-C stops it)");
    }
}
