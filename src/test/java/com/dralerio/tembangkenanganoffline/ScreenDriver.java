package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screen tests share: one screen of type A as Robolectric builds it, with its services
 * running in a ServiceHost, the taps and menus that drive it, and the lists and servers it reads.
 */
public abstract class ScreenDriver<A extends Activity> {
    private final Class<A> screenClass;
    /** The screen's asset folder, as its list names it. */
    private final String folder;
    final ServiceHost host = new ServiceHost();
    ActivityController<A> controller;
    A screen;
    private HttpServer server;
    /** The live stream's status page at /7.html (null: not found), and how often it was asked for. */
    volatile String statusPage;
    /**
     * Set and read from the server's thread as well as the test's, hence volatile and atomic.
     */
    final AtomicInteger statusRequests = new AtomicInteger();

    ScreenDriver(Class<A> screenClass, String folder) {
        this.screenClass = screenClass;
        this.folder = folder;
    }

    @After
    public void tearDown() {
        close();
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Ends the screen (which saves its list); its receivers leave the local broadcast manager. */
    void close() {
        if (controller != null) {
            // The lifecycle order Android ends an activity in.
            controller.pause().stop().destroy();
            // A second close() does nothing.
            controller = null;
        }
    }

    /** Builds the screen with the given intent (null: none), ending one before it; runs nothing it starts. */
    void buildScreen(Intent intent) {
        // Only one screen is ever live, so only one set of receivers is registered.
        close();
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
    }

    /** Opens the screen and runs what it starts until its list is shown. */
    void open() throws Exception {
        open(null);
    }

    /** Opens the screen with the given intent and runs what it starts until its list is shown. */
    void open(Intent intent) throws Exception {
        buildScreen(intent);
        host.run();
    }

    ViewGroup rows() {
        // Rows are the children of the recycler's first child.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog(), id);
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    void tapRow(int position) throws Exception {
        // The position counts laid-out child views.
        rows().getChildAt(position).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    void contextMenu(int group, int position) throws Exception {
        // The item id is the row position; the group picks the menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /** A row's info dialog. Robolectric prepares a managed dialog only when it makes it: remove it. */
    Dialog trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        contextMenu(6, position);
        return ShadowDialog.getLatestDialog();
    }

    /** Saves a list for the screen as its manager would, one row for each uri. */
    void saveList(String[] uris, String[] titles, String[] descriptions, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screenClass.getName(),
                screenClass.getName());
        expander.folder = folder;
        // Named after the screen's simple name with "_playlist.json" appended.
        new Playlist.PlaylistLoader(expander.addTracks(uris, titles, descriptions, types).build())
                .save(host.app, screenClass.getSimpleName() + "_playlist.json");
    }

    /**
     * Serves the status page at /7.html and 20000 bytes of audio at any other path, on 127.0.0.1;
     * returns the server's address, ending in "/".
     */
    String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                statusRequests.incrementAndGet();
            }
            // Read once so the status check and the body agree.
            String page = statusPage;
            // A null or empty page sends no bytes and so becomes a 404.
            byte[] body = !status ? new byte[20000]
                    : page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes a connected Wi-Fi the active network. */
    void connectWifi() {
        // The network is available and CONNECTED, with subtype 0.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Grants what setting a ringtone needs: writing storage and settings, on mounted storage. */
    void allowRingtones() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Checks that the phone's ringtone is a copy of the screen's asset of this name. */
    void assertRingtoneIsACopyOf(String asset) throws Exception {
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone);
                AssetFileDescriptor original = host.app.getAssets().openFd(folder + "/" + asset)) {
            // Only the lengths are compared, not the bytes.
            assertEquals(original.getLength(), copy.readAllBytes().length);
        }
    }
}
