/*
 * Runs AudioplayerPlaylistManager through onStartCommand calls on a created service. It checks the
 * manager's local broadcasts, its current playlist and the status it persists in shared
 * preferences. send registers for the expected answers, starts the intent and pumps the main
 * looper until one arrives, so work on the manager's worker thread is seen only through its
 * broadcasts and stored status. setUp resets the current playlist, which is set through static
 * calls.
 */
package com.valtevan.lullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioplayerPlaylistManager started as Android starts it: intents through onStartCommand, its
 * worker thread, answers by local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the file in app-private storage that expand, save and load all use here.
     */
    private static final String FILE = "playlist.dat";

    private Application app;
    private ServiceController<AudioplayerPlaylistManager> controller;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // The service is only created, not started; each test starts intents itself with rising
        // start ids.
        controller = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Starts the intent on the manager and waits for the first of the given broadcasts. */
    private Intent send(Intent intent, String... answers) throws InterruptedException {
        // Holds the answer, since the anonymous receiver can only write through a final array.
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                got[0] = received;
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String answer : answers) {
            filter.addAction(answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // Called directly rather than through startService, so the start id is incremented by
        // hand.
        controller.get().onStartCommand(intent, 0, ++startId);
        // Local broadcasts are delivered on the main looper, which the test thread must idle
        // itself. 1000 rounds of 10 ms cap the wait at about ten seconds, and the loop stops at
        // the first round that delivered an answer.
        for (int i = 0; i < 1000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The receiver is unregistered before the assert, whether or not an answer came.
        broadcasts.unregisterReceiver(receiver);
        assertNotNull("no broadcast", got[0]);
        return got[0];
    }

    private Intent action(String name) {
        // Action names are the manager's prefix followed by "action." and the command; the
        // explicit class sends the intent to the manager.
        return new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action." + name, null, app,
                AudioplayerPlaylistManager.class);
    }

    private Intent expandIntent() {
        // Points the manager at the string-array resources for files, titles, descriptions and
        // track types, and asks it to save to FILE once expanded.
        return action("EXPAND")
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.lullaby_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.lullaby_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.lullaby_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.lullaby_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void expandAndSave() throws InterruptedException {
        // genre and sortOrder 3 are set so that later tests can check they survive saving and
        // loading.
        Playlist unexpanded = new Playlist("lullabies", "Lullabies");
        unexpanded.genre = "lullaby";
        unexpanded.sortOrder = 3;
        AudioplayerPlaylistManager.setCurrentPlaylist(unexpanded);
        // Returns once the save that follows expanding is broadcast.
        send(expandIntent(), AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void expandBuildsTheArraysTracksAndSavesThem() throws InterruptedException {
        Playlist unexpanded = new Playlist("lullabies", "Lullabies");
        unexpanded.genre = "lullaby";
        AudioplayerPlaylistManager.setCurrentPlaylist(unexpanded);

        // The EXPANDED answer carries the playlist id. The current playlist now holds one track
        // per entry of lullaby_files and keeps the genre of the unexpanded playlist.
        Intent expanded = send(expandIntent(), AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("lullabies", expanded.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.lullaby_files);
        String[] titles = app.getResources().getStringArray(R.array.lullaby_titles);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).fileName);
        assertEquals(titles[1], playlist.tracks.get(1).title);
        assertEquals("lullaby", playlist.genre);

        // Saving follows expanding on its own, so the status is polled for up to about ten seconds
        // before the file is checked.
        for (int i = 0; i < 1000 && AudioplayerPlaylistManager.readStatus(app) != PlaylistStatus.SAVED; i++) {
            Thread.sleep(10);
        }
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void savedPlaylistLoadsFreshWithTheSameTracks() throws InterruptedException {
        expandAndSave();
        // Clearing the current playlist means the loaded tracks can only come from the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        // Loading a file that was just saved yields FRESH, with tracks, genre and sortOrder as
        // saved.
        send(AudioplayerPlaylistManager.createLoadIntent(app, FILE), AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);

        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.lullaby_files);
        assertEquals(files.length, loaded.tracks.size());
        assertEquals(files[3], loaded.tracks.get(3).fileName);
        assertEquals("lullaby", loaded.genre);
        assertEquals(3, loaded.sortOrder);
    }

    @Test
    public void loadWithoutFileOrPastMaxAgeLoadsNothing() throws InterruptedException {
        // With no file yet, load answers NOT_LOADED and the status becomes NOT_FOUND.
        send(AudioplayerPlaylistManager.createLoadIntent(app, FILE), AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(app));

        expandAndSave();
        // Trace: the file is at least 20 ms old and the max age is 5 ms; since 20 > 5 the file is
        // STALE and is not loaded.
        Thread.sleep(20);
        Intent load = AudioplayerPlaylistManager.createLoadIntent(app, FILE)
                .putExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", 5L);
        Intent notLoaded = send(load, AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", notLoaded.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void saveWithoutCurrentPlaylistIsAnError() throws InterruptedException {
        // setUp cleared the current playlist, so there is nothing to save: the answer is an ERROR,
        // the status is ERROR_SAVING, and no file is written.
        Intent save = action("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, FILE);
        send(save, AudioplayerPlaylistManager.BROADCAST_ERROR);
        assertEquals(PlaylistStatus.ERROR_SAVING, AudioplayerPlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws InterruptedException {
        expandAndSave();
        Playlist before = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The cancel is started directly. The load and expand that follow both end in an ERROR
        // answer with a cancelled status.
        controller.get().onStartCommand(action("CANCEL"), 0, ++startId);

        send(AudioplayerPlaylistManager.createLoadIntent(app, FILE), AudioplayerPlaylistManager.BROADCAST_ERROR);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
        send(expandIntent(), AudioplayerPlaylistManager.BROADCAST_ERROR);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
        // A cancelled expand leaves the current playlist as it was.
        assertEquals(before, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeAnyExpandIsReportedOnce() throws InterruptedException {
        // An unexpanded playlist is set so that the final save has something to write and
        // succeeds.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("lullabies", "Lullabies"));
        List<String> errors = new ArrayList<>();
        // Collects the status of every ERROR answer, so a second report of the same cancel would
        // show up as a second entry.
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // Cancel and expand are started back to back, with no wait between them.
        controller.get().onStartCommand(action("CANCEL"), 0, ++startId);
        controller.get().onStartCommand(expandIntent(), 0, ++startId);

        // handled after the expand, so its answer comes after every answer of the expand
        send(action("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, FILE),
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Exactly one error, CANCELLED_EXPANDING, reached the receiver.
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // With no status stored yet, the read gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.readStatus(app));
        // Each row gives a stored status and the expected results of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding; only EXPANDING is true for all three.
        String[][] cases = {
            {"LOADING", "false", "true", "false"},
            {"EXPANDING", "true", "true", "true"},
            {"SAVING", "false", "false", "true"},
            {"FRESH", "false", "false", "false"},
        };
        for (String[] c : cases) {
            // Writes the status straight into the preferences file that readStatus and the queries
            // read, using commit so the reads that follow see it at once.
            app.getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604245847_a3d4a5a3f1.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // The status name is the assert message, so a failure names its row.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), AudioplayerPlaylistManager.isExpanding(app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), AudioplayerPlaylistManager.isLoadingOrExpanding(app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), AudioplayerPlaylistManager.isSavingOrExpanding(app));
        }
    }
}
