/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. Each test sends the
 * service a start intent, then runs by hand the helper service it started (FileDownloader,
 * AudioCacheSaver or AudioCacheLoader), taking it from the application's started-service queue.
 * Intent services and main-looper work don't run by themselves here, so every check follows the
 * same order: command, helper, then idle() before asserting. Results are read from the service's
 * cache entries, from the files in its cache folder and from the local broadcasts that setUp's
 * receiver collects into broadcasts.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 zero bytes. The server sends them for every path, 404 and HTML answers included, so a
     * refused download still gets a full body and only the status or content type tells it apart.
     */
    private static final byte[] BODY = new byte[20000];

    private HttpServer server;
    private String base;
    /**
     * Broadcasts in arrival order. received() returns the first one of an action, so a test that
     * expects the same action again must clear the list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Serves BODY as audio, as a web page for *.html, and 404 for missing*.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status is chosen by path prefix: "/missing.mp3" gets 404 and "/song.mp3" gets
            // 200, each with BODY.length as the content length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_SAVED);
        // A filter must hold every category an intent names, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCacheFolder() throws IOException {
        AudioCacheService service = bindCache();
        String uri = base + "song.mp3";
        download(service, uri);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        File file = new File(service.getItemPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again: already in the cache, and the service does not go back to the foreground.
        service.onStartCommand(downloadIntent(uri), 0, 2);
        idle();
        // A repeat request reports READY, not DOWNLOADED, and answers with ALREADY_IN_CACHE
        // instead of a new download.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertNotNull(received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() {
        AudioCacheService service = bindCache();
        String uri = base + "song.mp3";
        // selectFile sets the file name that the saver writes and that EXTRA_FILENAME reports
        // back.
        service.selectFile("test_cache.dat");
        // Non-default value, state and downloaded flag, so the reloaded entry can be checked field
        // by field.
        service.setItemValueAndState(uri, 1234, CacheItem.CacheState.PAUSED);
        service.setItemDownloaded(uri, true);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        // ACTION_SAVE_CACHE hands the work to AudioCacheSaver; the saver is run here, and idle()
        // then delivers its SAVED broadcast.
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        idle();
        assertEquals("test_cache.dat", received(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        AudioCacheService.registerCache("test_cache.dat", null); // as in a new process
        AudioCacheService second = bindCache();
        second.selectFile("test_cache.dat");
        // By now the loader must be in the started-service queue, or nextStarted fails the test.
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();
        CacheItem item = second.getCacheItem(uri);
        assertEquals(1234, item.value);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        // AsyncTasks now run at once on the calling thread, so the work the delete starts has
        // finished before idle() and the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = bindCache();
        String uri = base + "song.mp3";
        download(service, uri);
        File file = new File(service.getItemPath(uri));

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        service.onStartCommand(delete, 0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The entry is kept but reset to READY, and the DELETED broadcast still names the removed
        // file's path.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void refusedDownloadsEndInError() {
        AudioCacheService service = bindCache();
        // Two refusals: a 404 status, and a 200 answer typed text/html. Both carry the full body.
        for (String uri : new String[] {base + "missing.mp3", base + "page.html"}) {
            download(service, uri);
            assertEquals(uri, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            // A refused download leaves no partial file behind.
            assertFalse(uri, new File(service.getItemPath(uri)).exists());
            assertNotNull(uri, received(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            // Without this, received() for the second uri would find the first uri's ERROR
            // broadcast.
            broadcasts.clear();
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        AudioCacheService service = bindCache();
        String uri = base + "song.mp3";
        // The download is only requested; the FileDownloader is built below but not yet run.
        service.onStartCommand(downloadIntent(uri), 0, 1);
        IntentServiceController<FileDownloader> downloader =
            Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create();
        // The cancel arrives after the downloader exists but before it handles its download
        // intent.
        service.cancelDownload(uri);
        // cancelDownload starts FileDownloader a second time. That intent goes to the same
        // instance's onStartCommand before handleIntent runs the download, the way an intent
        // service receives a second start while the first is still queued.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        downloader.handleIntent();
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    /** The service as a screen gets it: created, then bound through its ServiceBinder. */
    private static AudioCacheService bindCache() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind must return a ServiceBinder, or the cast throws. The test then uses the instance
        // held in the binder's reference.
        return (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceReference.get();
    }

    private static Intent downloadIntent(String uri) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    /** A DOWNLOAD intent, and the FileDownloader it starts run as Android would. */
    private static void download(AudioCacheService service, String uri) {
        // Start id 1 stands for the service's first start; the repeat request in the first test
        // uses 2.
        service.onStartCommand(downloadIntent(uri), 0, 1);
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        idle();
    }

    /**
     * Drains the queue, dropping intents meant for other services until one matches. A dropped
     * intent can't be found by a later call. The null return is never reached, because fail()
     * throws first.
     */
    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        fail("not started: " + service.getSimpleName());
        return null;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, broadcasts included, without moving the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first broadcast of the action, or fails the test.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        fail("not broadcast: " + action);
        return null;
    }
}
