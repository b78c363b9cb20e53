/*
 * A small stand-in for an internet radio server (Shoutcast-style), for running the app here. It
 * plays the part of the server behind the playlist's live stream and on-demand track:
 *   /live          an endless audio/wav stream (a tone it generates, sent at real-time pace)
 *   /ondemand.wav  a finite WAV file of a few seconds
 *   /7.html        the status page: <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 *                  with figures from its open /live connections.
 * Run: java stubs/RadioServer.java [port]   (port 8000 by default; binds to 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RadioServer {
    static final int SAMPLE_RATE = 8000;            // 8 kHz, 8-bit unsigned, mono
    static final int LIVE_TONE_HZ = 440;
    static final int ONDEMAND_TONE_HZ = 660;
    static final int ONDEMAND_SECONDS = 3;
    static final int MAX_LISTENERS = 32;            // capacity of /live
    static final String LIVE_TITLE = "Test Tone, " + LIVE_TONE_HZ + " Hz";

    /** Open /live connections and their remote addresses. */
    static final Map<HttpExchange, InetAddress> listeners = new ConcurrentHashMap<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/live", RadioServer::live);
        server.createContext("/ondemand.wav", RadioServer::onDemand);
        server.createContext("/7.html", RadioServer::status);
        // One thread per connection: each /live listener keeps its thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("RadioServer on http://127.0.0.1:" + port + "/ (live, ondemand.wav, 7.html)");
    }

    /** Streams the live tone until the client goes away. */
    static void live(HttpExchange exchange) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }

        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);       // chunked, no length
            out.write(wavHeader(Integer.MAX_VALUE - 36)); // as long as a WAV can say
            byte[] chunk = new byte[SAMPLE_RATE / 10];  // a tenth of a second
            long start = System.currentTimeMillis();

            for (long sent = 0; ; sent += chunk.length) {
                tone(chunk, LIVE_TONE_HZ, sent);
                out.write(chunk);
                out.flush();
                long due = start + (sent + chunk.length) * 1000 / SAMPLE_RATE;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The listener disconnected.
        } finally {
            listeners.remove(exchange);
            exchange.close();
        }
    }

    /** Sends a short WAV file of a tone. */
    static void onDemand(HttpExchange exchange) throws IOException {
        byte[] samples = new byte[SAMPLE_RATE * ONDEMAND_SECONDS];
        tone(samples, ONDEMAND_TONE_HZ, 0);
        byte[] header = wavHeader(samples.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.length + samples.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            out.write(samples);
        }
    }

    /** Sends the status page with the live stream's current figures. */
    static void status(HttpExchange exchange) throws IOException {
        int current, unique, peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners.values()).size();
            peak = peakListeners;
        }
        int bitrateKbps = SAMPLE_RATE * 8 / 1000;
        String line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + bitrateKbps + "," + LIVE_TITLE;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fills samples with a sine tone, continuing from sample number first. */
    static void tone(byte[] samples, int hz, long first) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 64 * Math.sin(2 * Math.PI * hz * (first + i) / SAMPLE_RATE));
        }
    }

    /** A 44-byte WAV header for dataLength bytes of 8 kHz 8-bit mono PCM. */
    static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1);              // PCM, mono
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);              // sample rate, byte rate
        b.putShort((short) 1).putShort((short) 8);              // block align, bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }
}
