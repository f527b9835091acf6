/*
 * Each request intent reaches onHandleIntent on the IntentService worker thread, one at a time.
 * The worker checks for a cancel, an existing file, the HTTP status and the MIME type, then copies
 * the body to the file. It reports through local broadcasts: DOWNLOADING, PROGRESS several times,
 * then DOWNLOADED, CANCELLED or ERROR. Cancel intents are caught in onStartCommand on the main
 * thread and only add the url to the concurrent cancelled set, which the worker polls between
 * reads. Both broadcast helpers build their intents with answer, which copies all the request's
 * extras.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url over HTTP(S) into the path it is given, one request at a time. Each broadcast
 * echoes the request's extras (url, path, cache file name, autoplay, the PendingIntent).
 * ACTION_DOWNLOADER_CANCEL stops the url's download under way, or before it starts.
 */
public class FileDownloader extends IntentService {
    /**
     * The least time between two progress broadcasts, so a fast download sends at most about five
     * a second (1000 / 200).
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    // urls whose download is to stop
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download under
     * way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AudioCacheService.ACTION_DOWNLOADER_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                cancelled.add(url);
            }
        }
        // Cancel intents are passed on as well, so they are queued and reach onHandleIntent, which
        // returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a cancel intent ends here; a cancel's work was already done in
        // onStartCommand.
        if (intent == null || AudioCacheService.ACTION_DOWNLOADER_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // remove both tests and clears the mark, so a cancel sent before the download started ends
        // it here with CANCELLED and doesn't stop a later request for the same url.
        if (cancelled.remove(url)) {
            broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED, null);
            return;
        }
        final File file = new File(path);
        // An existing file is kept unless EXTRA_OVERWRITE is true; the error message names the
        // path.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_ERROR, getString(R.string.download_file_exists, path));
            return;
        }

        // DOWNLOADING is sent before the connection opens, so receivers see it even when the
        // connection then fails.
        broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. For example, a 404 sends ERROR with the
            // code and response message, and the file is never opened.
            if (code < 200 || code > 299) {
                broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_ERROR,
                        getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, trimmed and lower-cased, so
            // "Text/HTML; charset=UTF-8" is checked as "text/html". List entries that aren't lower
            // case never match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_ERROR,
                        getString(R.string.download_unacceptable_type, type));
                return;
            }

            // This is -1 when the server sends no length; the final progress then reports the byte
            // count as the total.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 means the first chunk always sends a progress broadcast.
            long lastProgress = 0;
            boolean stopped = false;
            // try-with-resources closes both streams before the stopped check, so the file is
            // closed by the time it is deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The cancel mark is checked after each read and before the write, so the
                    // chunk just read is dropped; seeing the mark clears it.
                    if (cancelled.remove(url)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // With the 200 ms interval, chunks at t, t+50, t+120 and t+260 ms send
                    // progress at t and t+260 only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            // A cancelled download removes the partial file and reports CANCELLED, not an error.
            if (stopped) {
                file.delete();
                broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED, null);
                return;
            }
            // A final progress is always sent, so receivers see completion even if the last chunk
            // fell inside the interval. With an unknown or zero length the total reported is the
            // byte count, e.g. 5000 of 5000.
            broadcastProgress(intent, bytes, total > 0 ? total : bytes);
            broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED, null);
        } catch (IOException e) {
            // Any IOException, from the url, the connection or either stream, deletes whatever is
            // at the path and reports ERROR naming the url.
            file.delete();
            broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_ERROR, getString(R.string.download_failed, url));
        } finally {
            // The connection is disconnected on every path once it was opened, including the early
            // returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        // Progress broadcasts carry every request extra plus the byte count and total.
        Intent progress = answer(request, AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS);
        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent result = answer(request, action);
        if (errorMessage != null) {
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Every reply copies all the request's extras, so receivers can match it to its request by url
     * or path; each reply also gets CATEGORY_DEFAULT.
     */
    private static Intent answer(Intent request, String action) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }
}
