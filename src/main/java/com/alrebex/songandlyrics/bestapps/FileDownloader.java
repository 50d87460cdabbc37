/*
 * Runs download requests one at a time on the IntentService worker thread, copies each http(s)
 * response into a file and announces every step as a local broadcast that carries the request's
 * extras. Cancel requests follow a different path: onStartCommand, on the main thread, records the
 * cancel time in cancelTimes and disconnects the matching running connection. The worker checks
 * those times before, during and after each copy. runningUri and runningConnection are the state
 * the two threads share. A handled download request ends with one CANCELLED, ERROR or DOWNLOADED
 * broadcast.
 */
package com.alrebex.songandlyrics.bestapps;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over http(s) one request at a time on a worker thread. Each step goes out as a
 * local broadcast that carries the extras of its request. CANCEL is handled in onStartCommand, so
 * it reaches a running download at once.
 */
public class FileDownloader extends IntentService {

    static final private String ACTION_CANCEL = "com.alrebex.songandlyrics.bestapps.FileDownloader.action.CANCEL";
    static final private String BROADCAST = "com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.";
    static final private String EXTRA_FROM_URI = "com.alrebex.songandlyrics.bestapps.extra.FROM_URI";
    static final private String EXTRA_TIMESTAMP = "com.alrebex.songandlyrics.bestapps.extra.TIMESTAMP";

    /**
     * The time of the latest cancel request of each uri. Requests made up to that time are
     * cancelled; later ones are not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    // The download running on the worker, so that a cancel can close its connection
    private volatile String runningUri;
    /**
     * Written by the worker and read by onStartCommand on the main thread, hence volatile; null
     * when no download is connected.
     */
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // The time is kept for later checks, so a request queued before this cancel is
                // skipped when its turn comes. A cancel without a timestamp records 0, which stops
                // only requests whose own time is 0 or less.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                // Closing the connection ends a read that waits for data
                HttpURLConnection connection = runningConnection;
                // Only the connection of the same uri is closed. The worker then sees an
                // IOException or an end of stream, and the recorded time turns the outcome into
                // CANCELLED.
                if (connection != null && fromUri.equals(runningUri)) {
                    connection.disconnect();
                }
            }
        }
        // The cancel intent is still queued for the worker, but onHandleIntent drops it; download
        // intents reach the worker in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stamped 1000 stops requests stamped 900 or 1000, but not one stamped
        // 1100.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH"));
        String error = null;

        // A request that was cancelled while it waited in the queue skips the network and goes
        // straight to the CANCELLED broadcast.
        if (!isCancelled(fromUri, requestTime)) {
            send(report("DOWNLOADING", intent));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // The uri is published before the connection. onStartCommand reads them in the
                // opposite order, so once it sees this connection it also sees the matching uri.
                runningUri = fromUri;
                runningConnection = connection;
                String accept = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request and waits for the response headers.
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.alrebex.songandlyrics.bestapps.extra.UNACCEPTABLE_MIME_TYPES");
                // Any status outside 200 to 299 is an error, reported for example as "404 Not
                // Found". A code of -1 gives 0 here and also fails.
                if (code / 100 != 2) {
                    error = code + " " + connection.getResponseMessage();
                } else if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    error = "Unacceptable content type " + type;
                } else {
                    copy(connection, file, intent, fromUri, requestTime);
                }
            } catch (IOException | ClassCastException e) {
                error = e.toString();
            } finally {
                // Cleared before disconnecting, so a later cancel cannot reach a connection that
                // is no longer in use.
                runningConnection = null;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The cancel check comes first, so a download cut short by a cancel is never reported as
        // an error.
        if (isCancelled(fromUri, requestTime)) {
            send(report("CANCELLED", intent));
        } else if (error != null) {
            send(report("ERROR", intent).putExtra("com.alrebex.songandlyrics.bestapps.extra.ERROR_MESSAGE", error));
        } else {
            send(report("DOWNLOADED", intent));
        }
    }

    // Write the response to the file, reporting progress at most twice a second. A file left
    // incomplete by a cancel or a failure is deleted.
    private void copy(HttpURLConnection connection, File file, Intent request, String fromUri, long requestTime) throws IOException {
        // -1 when the server sends no length; the value is passed on unchanged with each progress
        // broadcast.
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        // Starting at 0 makes the first chunk report at once.
        long reportTime = 0;
        InputStream in = connection.getInputStream();
        // FileOutputStream replaces any existing file at this path.
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[16384];
            // The cancel time is checked before every 16 KB read, so a cancel stops the copy
            // within one chunk even without a disconnect.
            for (int count; !isCancelled(fromUri, requestTime) && (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (System.currentTimeMillis() - reportTime >= 500) {
                    reportTime = System.currentTimeMillis();
                    send(report("PROGRESS", request)
                            .putExtra("com.alrebex.songandlyrics.bestapps.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.alrebex.songandlyrics.bestapps.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // A cancel that lands after the last read still counts, and the file is deleted.
            complete = !isCancelled(fromUri, requestTime);
        } finally {
            out.close();
            in.close();
            // Also true when a read or write throws, so no partial file is left behind.
            if (!complete) {
                file.delete();
            }
        }
    }

    // A broadcast of one step of a download, with the extras of its request
    private Intent report(String step, Intent request) {
        // The action is the broadcast prefix followed by the step name. Because the intent carries
        // the default category, a receiver's filter must list that category to match.
        Intent intent = new Intent(BROADCAST + step);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so a receiver can tell downloads apart by their
        // uri, target path and timestamp.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        // Delivered only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
