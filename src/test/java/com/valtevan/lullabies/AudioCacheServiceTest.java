/*
 * Drives AudioCacheService through its public calls and start intents, then checks its local
 * broadcasts, the notification it posts, and the files and cache maps it leaves. Every broadcast
 * of interest is appended to heard, and await finds the first one matching an action and an
 * optional extra, then clears the record. Most tests switch to a cache file name that no other
 * test uses. setUp must start the server before it reads the port, and tearDown destroys the host
 * before stopping the server.
 */
package com.valtevan.lullabies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valtevan.lullabies.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * AudioCacheService started and bound as Android would, with the services it starts run by
 * ServiceHost, downloading from an HTTP server of the test's own on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Response body for every served path. setUp fills it with (byte)(i*31), a pattern in which
     * missing or misordered bytes fail the array comparison. Its length must stay a multiple of
     * 1000, the chunk size the handler writes.
     */
    static final byte[] SONG = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Progress maximum read off the download notification when a progress broadcast arrives. It
     * stays -1 until then, so a download that posted no progress fails the comparison with
     * SONG.length.
     */
    private int notifiedMax = -1;

    /** Serves /song.mp3, /slow.mp3 (in chunks, slowly), /page.mp3 (HTML); anything else is 404. */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, and base reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page.mp3");
            if (!page && !path.equals("/song.mp3") && !path.equals("/slow.mp3")) {
                // A length of -1 sends no body at all, so the client sees a bare 404 status.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.mp3 answers 200 with an HTML type, so only the Content-Type tells it apart from
            // audio.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, and the body is then written in 1000-byte
            // chunks, 20 of them for 20000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SONG.length; i += 1000) {
                    out.write(SONG, i, 1000);
                    // For slow.mp3 each chunk is flushed and followed by a 50 ms pause, about a
                    // second in all. That leaves tests time to see DOWNLOADING and then cancel or
                    // switch files mid-transfer.
                    if (path.equals("/slow.mp3")) {
                        out.flush();
                        Thread.sleep(50);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        // Refilled before each test; the array is static and is also read by the server threads.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
        app = RuntimeEnvironment.getApplication();
        server = serve();
        // The server listens on the loopback address, so localhost here reaches it.
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new ServiceHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_BROADCAST_SAVED,
                AudioCacheService.ACTION_BROADCAST_ERROR, AudioCacheService.ACTION_BROADCAST_DOWNLOADING,
                AudioCacheService.ACTION_BROADCAST_DOWNLOADED, AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_BROADCAST_DELETED, AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE,
                AudioCacheService.ACTION_BROADCAST_LOADED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // registered after the service's own receiver, so the notification is there already
        IntentFilter progress = new IntentFilter(AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification under R.id.audio_download_notification at each progress
                // broadcast; the last one's maximum is what the download test compares.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                notifiedMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, progress);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    /**
     * Returns the first recorded intent with the given action and, when key is non-null, with that
     * extra equal to value; value must then be non-null. On success every recorded intent is
     * cleared, matched or not, so the next await only sees broadcasts that arrive later.
     */
    private Intent await(String action, String key, String value) {
        Intent[] found = new Intent[1];
        // found[0] is set from inside the condition, since a lambda can only write through an
        // array. If runUntil gives up, it stays null and the assert below fails with the action's
        // name.
        host.runUntil(() -> {
            for (Intent intent : heard) {
                if (intent.getAction().equals(action) && (key == null || value.equals(intent.getStringExtra(key)))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no " + action, found[0]);
        heard.clear();
        return found[0];
    }

    private Intent await(String action) {
        return await(action, null, null);
    }

    /**
     * Requests url and returns once a DOWNLOADED broadcast names it; await drops any earlier
     * broadcasts for the request.
     */
    private String download(String file) {
        String url = base + file;
        assertTrue(service.requestDownload(url));
        await(AudioCacheService.ACTION_BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, url);
        return url;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheOnce() throws IOException {
        // Names the cache file that the service records this test's items under.
        service.switchToFile("download-cache");
        String url = base + "song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Goes through onStartCommand like a real start, with autoplay on and a PendingIntent for
        // the service to fire when done.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // The DOWNLOADED intent's EXTRA_TO_PATH must agree with getFilePath and lie in the cache
        // directory.
        Intent downloading = await(AudioCacheService.ACTION_BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, url);
        // The notification's progress maximum equals the Content-Length the server sent, 20000.
        assertEquals(SONG.length, notifiedMax);
        assertTrue(service.isFileCached(url));
        File file = new File(service.getFilePath(url));
        assertEquals(file.getPath(), downloading.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        boolean played = false;
        // The PendingIntent is a broadcast, so firing it shows up among the application's sent
        // broadcasts.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            played |= "test.AUTOPLAY".equals(sent.getAction());
        }
        assertTrue(played);

        // A second start for a cached url still returns true, takes the service out of the
        // foreground again, and answers ALREADY_IN_CACHE with the same path.
        assertTrue(service.startDownload(url, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(file.getPath(), await(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void noNetworkRefusesTheDownload() {
        // With no active network the request is refused outright and the service leaves the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(base + "song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswersAndHttpErrorsAreErrors() {
        // An HTML answer fails even with status 200: the error message names the content type, and
        // the item is left in ERROR.
        assertTrue(service.requestDownload(base + "page.mp3"));
        String message = await(AudioCacheService.ACTION_BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(base + "page.mp3").status);

        // A 404 fails too, with the status code in the message, and nothing is cached.
        assertTrue(service.requestDownload(base + "gone.mp3"));
        message = await(AudioCacheService.ACTION_BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertFalse(service.isFileCached(base + "gone.mp3"));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        service.switchToFile("cancel-cache");
        String url = base + "slow.mp3";
        assertTrue(service.requestDownload(url));
        // Waiting for DOWNLOADING makes sure the slow transfer is under way, about a second from
        // done, when the cancel arrives.
        await(AudioCacheService.ACTION_BROADCAST_DOWNLOADING, AudioCacheService.EXTRA_FROM_URI, url);
        // The path is taken before cancelling, so the file it names can be checked after the
        // cancel.
        String path = service.getFilePath(url);

        service.cancelDownload(url);
        // Cancelling is reported as a STATUS_CHANGE whose current status is CANCELLED.
        await(AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE, AudioCacheService.EXTRA_CURRENT_STATUS, "CANCELLED");
        assertFalse(service.isFileCached(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        service.switchToFile("delete-cache");
        String url = download("song.mp3");
        File file = new File(service.getFilePath(url));

        // Deletion goes through a start intent; once DELETED names the url, both the file and the
        // cache entry are gone.
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        await(AudioCacheService.ACTION_BROADCAST_DELETED, AudioCacheService.EXTRA_FROM_URI, url);
        assertFalse(file.exists());
        assertFalse(service.isFileCached(url));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() {
        service.switchToFile("saved-cache");
        String url = download("song.mp3");
        String path = service.getFilePath(url);
        // ACTION_SAVE_CACHE writes the current map to app-private storage under the name given to
        // switchToFile.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        await(AudioCacheService.ACTION_BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME, "saved-cache");
        assertTrue(app.getFileStreamPath("saved-cache").exists());

        // The host, and the service with it, is torn down before a new one is made.
        host.destroy();
        AudioCacheService.putCache("saved-cache", null);     // as in a new process
        host = new ServiceHost();
        service = host.service(AudioCacheService.class);
        service.switchToFile("saved-cache");
        // On the new service, switchToFile reads the file back and broadcasts LOADED, and the url
        // maps to the same path as before.
        await(AudioCacheService.ACTION_BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, "saved-cache");
        assertTrue(service.isFileCached(url));
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void mergeAndDeleteTakesAnOlderFilesItems() {
        service.switchToFile("old-cache");
        String url = download("song.mp3");
        // Switching files saves the file being left, which is why SAVED names old-cache.
        service.switchToFile("new-cache");
        await(AudioCacheService.ACTION_BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME, "old-cache");
        // After putCache clears old-cache by name, the url is known only from the saved file and
        // not to new-cache.
        AudioCacheService.putCache("old-cache", null);
        assertFalse(service.isFileCached(url));

        // Merging loads old-cache's items into the current map and broadcasts LOADED. old-cache's
        // file is then deleted, and runUntil waits for that because it may come after the
        // broadcast.
        service.startMergeAndDelete("old-cache");
        await(AudioCacheService.ACTION_BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, "old-cache");
        assertTrue(service.isFileCached(url));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("old-cache").exists()));
    }

    @Test
    public void downloadBegunUnderAnotherFileIsRecordedThere() throws IOException {
        service.switchToFile("first-cache");
        String url = base + "slow.mp3";
        assertTrue(service.requestDownload(url));
        await(AudioCacheService.ACTION_BROADCAST_DOWNLOADING, AudioCacheService.EXTRA_FROM_URI, url);
        // The switch happens while slow.mp3 is still arriving.
        service.switchToFile("second-cache");

        await(AudioCacheService.ACTION_BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, url);
        // The finished download is not in second-cache. It is recorded in first-cache's saved
        // file, read here with AudioCacheLoader.load, and its file exists.
        assertFalse(service.isFileCached(url));
        AudioCacheMap saved = AudioCacheLoader.load(app, "first-cache");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getPath(url)).exists());
    }

    @Test
    public void mapPastItsSizeDeletesTheEldestFile() throws IOException {
        File dir = app.getCacheDir();
        List<String> deleted = new ArrayList<>();
        // A map with room for two items that logs the key and success flag of each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // Trace: a and b fit; adding c makes three, so the eldest, a, is dropped, its file is
        // deleted and the listener hears "a true", while b stays.
        for (String key : new String[] {"a", "b", "c"}) {
            File file = new File(dir, key);
            // Each key needs a real, empty file so that its deletion can be checked.
            new FileOutputStream(file).close();
            map.setFilePath(key, file.getPath());
        }
        assertFalse(new File(dir, "a").exists());
        assertTrue(new File(dir, "b").exists());
        assertFalse(map.containsItem("a"));
        assertEquals(List.of("a true"), deleted);
    }
}
