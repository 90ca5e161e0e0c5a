/*
 * Serves three kinds of path from one handler and answers everything else with 404: episode WAV
 * files, a two-entry M3U list of extras, and a live stream whose 7.html page gives a
 * SHOUTCAST-style stats line. start binds the loopback port, retrying for up to a minute while the
 * port is taken, and keeps a server that is already running; stop releases it.
 */
package com.mivorio.dev232445.app294309;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the podcast hosts, which can't be had here: a small HTTP server on loopback
 * that serves the episode files it holds (stubs/host), each podcast's list of further episodes
 * (M3U) and its live stream with SHOUTCAST-style stats. Start it with {@link #start(int)} or
 * {@code main [port] [folder]}; the shipped track URLs point at localhost:18765.
 */
public final class PodcastHost {

    public static final int DEFAULT_PORT = 18765;

    private static final Pattern EPISODE = Pattern.compile("/podcast(\\d+)/(episode|extra)([12])\\.wav");
    private static final Pattern FEED = Pattern.compile("/podcast(\\d+)/feed\\.m3u");
    private static final Pattern STREAM = Pattern.compile("/stream/podcast(\\d+)(/7\\.html)?");
    private static final int MAX_LISTENERS = 100;

    private static HttpServer server;

    private final File folder;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private PodcastHost(final File folder) {
        this.folder = folder;
    }

    /** Starts the host on loopback, serving the files of stubs/host; a running host is kept. */
    public static synchronized void start(final int port) throws IOException {
        start(port, new File("stubs/host"));
    }

    public static synchronized void start(final int port, final File folder) throws IOException {
        if (server == null) {
            final PodcastHost host = new PodcastHost(folder);
            // another run on this machine may hold the port for a while: wait for it, up to a minute
            for (int tries = 600; server == null; tries--) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
                } catch (BindException e) {
                    if (tries == 0) {
                        throw e;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                }
            }
            server.createContext("/", host::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, new File(args.length > 1 ? args[1] : "stubs/host"));
        System.out.println("Podcast host on http://localhost:" + port + "/");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ((m = EPISODE.matcher(path)).matches()) {
            send(exchange, 200, "audio/x-wav", Files.readAllBytes(new File(folder, "episode" + m.group(3) + ".wav").toPath()));
        } else if ((m = FEED.matcher(path)).matches()) {
            final String base = "http://localhost:" + exchange.getLocalAddress().getPort() + "/podcast" + m.group(1) + "/";
            final StringBuilder list = new StringBuilder("#EXTM3U\n");
            for (int k = 1; k <= 2; k++) {
                final long seconds = new File(folder, "episode" + k + ".wav").length() / 8000;
                list.append("#EXTINF:").append(seconds).append(",Extra ").append(k).append(" of podcast ").append(m.group(1)).append('\n');
                list.append(base).append("extra").append(k).append(".wav\n");
            }
            send(exchange, 200, "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = STREAM.matcher(path)).matches()) {
            if (m.group(2) != null) {
                final String stats;
                synchronized (this) {
                    // bitrate in kbit/s of the held file: 8 kHz, 8 bits, mono
                    stats = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                            + ",64,Podcast " + m.group(1) + " live";
                }
                send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    listeners++;
                    peakListeners = Math.max(peakListeners, listeners);
                    uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                }
                try {
                    // Unlike a SHOUTCAST server, which streams without end, this stream is the
                    // whole of episode1.wav; the response then closes and the listener count drops
                    // back.
                    send(exchange, 200, "audio/x-wav", Files.readAllBytes(new File(folder, "episode1.wav").toPath()));
                } finally {
                    synchronized (this) {
                        listeners--;
                    }
                }
            }
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
