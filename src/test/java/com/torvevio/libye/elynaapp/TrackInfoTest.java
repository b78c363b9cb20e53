/*
 * Checks the track-info dialog opened from a track's context menu. For an asset track, the
 * metadata comes from the Robolectric retriever shadow. For the live stream, it comes from a
 * loopback HttpServer whose /7.html handler can be held on a latch until the test releases it. The
 * status-page parser is also tested directly. JUnit builds a new instance per test, so each test
 * gets its own Host, launched screen and latch.
 */
package com.torvevio.libye.elynaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected texts are joined with the JVM's line separator, so they match only if the
     * dialog joins its lines the same way.
     */
    private static final String NL = System.lineSeparator();

    private final Host host = new Host();
    private final Audio487937 screen = host.launch().get();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Releases any handler still waiting before stop(0). Counting down a latch already at zero
        // does nothing, so this is harmless after the test's own release.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    // Track info on an asset track: its title with the file's "artist - title", bitrate in kbps, description.
    @Test
    public void assetTrackShowsItsTags() {
        // Robolectric keys a FileDescriptor source by the descriptor's toString; the screen opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        // The bitrate is stored in bits per second: 128000 / 1000 gives the "128 kbps" asserted
        // below.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

        pickTrackInfo(0);
        // pickTrackInfo only dispatches the menu item, so the test settles before reading the
        // dialog.
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning Tone" + NL + NL + "Dawn Choir - Sunrise", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("A short rising tone, played from the app.", text(info, R.id.description_text));
    }

    // Track info on the live stream: the server's status page (asked for as a browser) gives the listener figures.
    @Test
    public void liveStreamShowsListenerFigures() throws IOException {
        serve(false);
        pickTrackInfo(3);
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Elyna Live" + NL + NL + "Night Show", text(info, R.id.title_text));
        // These fields map from "5,1,9,32,4,64,Night Show": 5 current, status 1 shown as online,
        // peak 9, maximum 32, 4 unique and 64 kbps.
        assertEquals("Status: online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
    }

    // Cancelling the progress dialog cancels the fetch: the late status page opens no info dialog.
    @Test
    public void cancellingProgressCancelsFetch() throws IOException {
        serve(true);
        pickTrackInfo(3);
        // The server is held on the latch, so the latest dialog is still the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        // Runs the cancellation on the main looper before the server is let go, so the fetch is
        // already cancelled when the page arrives.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        host.settle();

        // Being the same instance proves that no info dialog was created after the late response.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    // Status-page rules: the title is all after the sixth comma; anything else is empty().
    @Test
    public void parsesStatusPage() {
        // The title keeps its own commas because everything after the sixth comma belongs to it.
        StreamMetadata page = ShoutcastInfoTask.parseStatusPage("<html><body>5,1,9,32,4,64,Rock, Pop &amp; More</body></html>");
        assertEquals("Rock, Pop &amp; More", page.getStreamTitle());
        assertEquals(64, page.bitrate);
        assertEquals(5, page.currentListeners);

        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.parseStatusPage("<html><body>Server is down</body></html>"));
        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.parseStatusPage("Intro, Verse, Chorus, Verse, Chorus, Bridge, Outro"));
    }

    private void pickTrackInfo(int index) {
        // The item id carries the track position, and group 6 is the group the screen treats as
        // track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Serves /7.html (to browsers only, as such servers do), after the test releases it when held. */
    private void serve(boolean held) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when track 3's url is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (held) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag but still answers, so the exchange is not left
                // without a response.
                Thread.currentThread().interrupt();
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A client that does not send a Mozilla user agent gets "ICY 200 OK" instead of the
            // figures.
            respond(exchange, agent != null && agent.startsWith("Mozilla")
                    ? "<html><body>5,1,9,32,4,64,Night Show</body></html>" : "ICY 200 OK");
        });
        server.start();
        // Points track 3 at this server. The handler exists only under /7.html, so the screen must
        // derive the status page from this host and port.
        host.service(AudioService.class).getPlaylist().getTrack(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
