/*
 * Tests three background tasks against inputs the test controls: LiveStreamInfoTask against a
 * local HTTP server, and FileTrackInfoTask and AssetInfoTask against metadata preset in
 * Robolectric's ShadowMediaMetadataRetriever. Each task is executed and then passed to run(),
 * which waits for its result and then drains the main looper, so the callbacks posted there are
 * recorded before the assertions read them. The listener records a parsed result as the object
 * itself and an error as the URL and code joined by a space, so the order of the callbacks can be
 * checked. The server is stopped after each test.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private final List<Object> delivered = new ArrayList<>();

    private final LiveStreamInfoTask.Listener listener = new LiveStreamInfoTask.Listener() {
        @Override
        public void onMetadataResult(MetadataResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page at /7.html to Mozilla agents, and audio bytes to others as SHOUTcast does. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent containing Mozilla gets the page; any other client gets the ICY
            // reply, so the statistics test can only see the page if the task sends a browser-like
            // agent.
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ICY 200 OK")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned URL names /stream, which has no handler, so any values that get parsed must
        // come from a request to /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private <R> R run(AsyncTask<?, ?, R> task) throws Exception {
        // Blocks for up to ten seconds and throws TimeoutException after that; the listener calls
        // are posted to the main looper, and idle() runs them.
        R result = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void liveStreamStatusPageGivesListenerStatistics() throws Exception {
        // The fields come from the comma-separated body in order: 3 current, 1 status, 10 peak,
        // 100 max, 7 unique, 128 bitrate, and the rest, commas included, as the title.
        String url = serve("<html><body>3,1,10,100,7,128,Artist - Song, Part 2</body></html>");
        run(new LiveStreamInfoTask(listener).execute(url));

        assertEquals(1, delivered.size());
        MetadataResult result = (MetadataResult) delivered.get(0);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(10, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(7, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void unreadablePageOrBadUrlReportsTheUrlThenEndsWithEmpty() throws Exception {
        String url = serve("<html><body>Not a status page</body></html>");
        run(new LiveStreamInfoTask(listener).execute(url));
        // A string that is not a URL at all gives code -3, while a page that does not parse gives
        // -1.
        run(new LiveStreamInfoTask(listener).execute("no url"));

        // Each failure makes two callbacks: onError with the URL and code, then the one shared
        // empty result.
        assertEquals(4, delivered.size());
        assertEquals(url + " -1", delivered.get(0));
        assertSame(MetadataResult.empty(), delivered.get(1));
        assertEquals("no url -3", delivered.get(2));
        assertSame(MetadataResult.empty(), delivered.get(3));
    }

    @Test
    public void fileAndAssetTasksReadTheTags() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // The shadow answers only for a data source equal to the one registered, so this URL and
        // the asset's descriptor, offset and length must match what the tasks set.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio582181/playlist_0/track_1.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // A retriever set to this path throws; the third assertion expects the task to deliver
        // TrackInfo.empty() in that case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
                new IllegalArgumentException());
        List<TrackInfo> infos = new ArrayList<>();

        run(new FileTrackInfoTask(infos::add).execute(url));
        run(new AssetInfoTask(infos::add).execute(afd));
        run(new FileTrackInfoTask(infos::add).execute("/missing.mp3"));

        assertEquals("Singer", infos.get(0).artist);
        assertEquals("1975", infos.get(0).year);
        assertEquals("Song", infos.get(1).title);
        assertEquals("Album", infos.get(1).album);
        assertSame(TrackInfo.empty(), infos.get(2));
    }
}
