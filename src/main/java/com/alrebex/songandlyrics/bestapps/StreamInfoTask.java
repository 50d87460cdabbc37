/*
 * Off the main thread, builds the status page URL from the stream URL and fetches it with a
 * browser user agent and 15-second timeouts. It then strips the markup, splits the comma list into
 * a LoadedTrack and hands a StreamInfo to the listener on the main thread. A network error, a
 * non-200 answer or a list that cannot be read gives a failed StreamInfo.
 */
package com.alrebex.songandlyrics.bestapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's current song and listeners on its server's status page, 7.html at the
 * stream's scheme, host and port. The page's body is the comma list: current listeners, status
 * (1 online, 0 offline), peak listeners, max listeners, unique listeners, bitrate and the song
 * title, which may itself hold commas.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Receives the lookup's result on the main thread.
     */
    interface OnResultListener {
        void onResult(StreamInfo info);
    }

    /**
     * Receives a loaded track, or the page and a status code when the page could not be read.
     */
    interface ResultListener {
        void onTrackLoaded(LoadedTrack loadedTrack);

        void onStatus(String html, int code);
    }

    /**
     * Such servers answer the status page only to browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    private final OnResultListener listener;

    StreamInfoTask(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any answer other than 200 counts as a failed lookup, and no body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new StreamInfo(null);
                }
                return new StreamInfo(parse(read(connection.getInputStream())));
            } finally {
                // Disconnects on every path, including early returns and exceptions.
                connection.disconnect();
            }
        } catch (IOException e) {
            return new StreamInfo(null);
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onResult(info);
    }

    /**
     * The track the page's comma list describes, or null when the page holds no such list.
     */
    static LoadedTrack parse(String html) {
        // Tags are removed first, and the limit of 7 keeps any commas inside the title. For
        // example, "5,1,10,100,4,128,Song, Live" gives the title "Song, Live", 5 current
        // listeners, online 1 and bitrate 128.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on a page with no commas, means the body is not a status
        // list.
        if (fields.length < 7) {
            return null;
        }
        try {
            LoadedTrack track = new LoadedTrack(fields[6].trim());
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once as UTF-8, so a multibyte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
