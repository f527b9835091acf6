/*
 * Launches AudioplayerActivity with a bindable AudioCacheService and a local track server. It
 * checks the lullaby grid, the playlist the activity builds and saves, downloads started by taps,
 * and the track info shown on long presses. start waits until every row and row 0's status are
 * drawn, and the tap and long-press helpers each wait for their visible result, so tests read the
 * screen only after the background work is done. setUp resets the current playlist and cache
 * through static calls.
 */
package com.valtevan.lullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * AudioplayerActivity started as a phone starts it, with ServiceHost doing the host's part and the
 * stubs/tracks files served at the base-url setting by a server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Application app;
    private ServiceHost host;
    private HttpServer server;
    private ActivityController<AudioplayerActivity> controller;
    private RecyclerView list;
    private String[] titles;

    /** Serves the stand-in tracks of stubs/tracks at the port of the base-url setting. */
    static HttpServer serveTracks(Application app) throws IOException {
        // The server must bind the exact port of the configured base URL, since the activity
        // downloads from there; if that port is busy, setUp fails.
        int port = new URL(app.getString(R.string.tracks_base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Request paths resolve under stubs/tracks relative to the working directory, and
            // missing files get a bare 404.
            File file = new File("stubs/tracks", exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        titles = app.getResources().getStringArray(R.array.lullaby_titles);
        // Resetting here keeps a playlist or cache map set by an earlier test from carrying into
        // this one.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("lullabies.cache", null);
        host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        server = serveTracks(app);
    }

    @After
    public void tearDown() {
        // controller is null if the test never reached start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
        server.stop(0);
    }

    private AudioplayerActivity start() {
        // setup takes the activity through creation to a resumed, visible state.
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        list = controller.get().findViewById(R.id.lullabies);
        // Rows and their statuses are filled in after creation, so the test waits for one row per
        // title and a status on row 0 before reading the grid.
        assertTrue(host.runUntil(() -> list.getChildCount() == titles.length && !row(0, R.id.status).isEmpty()));
        return controller.get();
    }

    private String row(int position, int view) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Holders exist only for laid-out rows. Returning an empty string instead of failing lets
        // runUntil conditions keep waiting.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(view)).getText().toString();
    }

    private void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The helper returns only after the tapped row's status reads DOWNLOADED.
        assertTrue(host.runUntil(() -> row(position, R.id.status).equals("DOWNLOADED")));
    }

    private String longPressForInfo(int position) {
        // The dialog shown before the press is kept so that an older dialog is not taken for the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstRunExpandsAndSavesTheLullabiesAndTheNextLoadsThem() {
        start();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i, R.id.title));
        }
        // The first start expands the playlist and saves it to lullabies.playlist, and readStatus
        // sees the persisted SAVED status.
        assertTrue(host.runUntil(() -> AudioplayerPlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
        assertTrue(app.getFileStreamPath("lullabies.playlist").exists());

        controller.pause().stop().destroy();
        // With the in-memory playlist cleared, the second start must load the saved file, which
        // readStatus reports as FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        assertEquals(titles[2], row(2, R.id.title));
    }

    @Test
    public void tapDownloadsTheTrack() {
        start();
        // Before any tap, a track that is not cached shows READY.
        assertEquals("READY", row(0, R.id.status));
        tap(0);
    }

    @Test
    public void longPressShowsTheDownloadedTracksTagOrBlanks() {
        start();
        tap(0);
        String info = longPressForInfo(0);
        // Track 0's file carries an ID3v1 tag, so the dialog shows its artist, album and year.
        assertTrue(info, info.contains("Johannes Brahms") && info.contains("Wiegenlied, Op. 49") && info.contains("1868"));

        tap(1);
        info = longPressForInfo(1);
        // Track 1's file has no tag, so the dialog keeps the title, leaves the artist line empty,
        // and infoYear stays empty.
        assertTrue(info, info.contains(titles[1]) && info.contains("Artist: \n"));
        assertEquals("", controller.get().infoYear);
    }

    @Test
    public void longPressOnATrackNotDownloadedShowsTitleAndFileName() {
        AudioplayerActivity activity = start();
        // A track never downloaded has no file to read, so the dialog shows its title and file
        // name, and infoArtist stays empty.
        String info = longPressForInfo(2);
        assertTrue(info, info.contains(titles[2]) && info.contains("hush_little_baby.mp3"));
        assertEquals("", activity.infoArtist);
    }

    @Test
    public void longPressOnAnUnreadableFileShowsTheToast() {
        AudioplayerActivity activity = start();
        tap(3);
        // Deleting every file under files/audio leaves track 3 cached but with its file gone.
        for (File file : new File(app.getFilesDir(), "audio").listFiles()) {
            file.delete();
        }
        list.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null));
        // The failed read shows the unable_to_get_track_info toast and stores the error in
        // lastErrorMessage.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.lastErrorMessage);
    }

    @Test
    public void gridSpanCountFollowsTheWidth() {
        start();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the list must keep the span count at 2.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        controller.pause().stop().destroy();

        // A 640dp-wide configuration gives the next activity 4 columns.
        RuntimeEnvironment.setQualifiers("w640dp");
        start();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
