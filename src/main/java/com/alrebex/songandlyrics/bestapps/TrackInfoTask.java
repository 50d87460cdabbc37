/*
 * Gives every track lookup a common AsyncTask base, plus one shared helper that turns a media
 * retriever's tags into a LoadedTrack. readMetadata reads the artist, title, album and year, and
 * builds one title string from whichever of them are present, using join and wrap. It returns the
 * empty track when none are present. Otherwise it marks the track online and adds the bitrate in
 * kbit/s when that tag parses as a number.
 */
package com.alrebex.songandlyrics.bestapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track info lookups, so the player screen can hold and cancel any of them.
 * Each runs in the background and hands its result over on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the track a lookup found, on the main thread.
     */
    interface OnResultListener {
        void onResult(LoadedTrack track);
    }

    /**
     * The track whose song title carries the file's own metadata, as "Artist - Title (Album, Year)",
     * or the empty track when the file has none.
     */
    static LoadedTrack readMetadata(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // For example, artist "A", no title, album "B" and year "Y" give "A" joined by " " to "(B,
        // Y)", which is "A (B, Y)". Four missing tags give "", the empty-track case.
        String songTitle = join(join(artist, " - ", title), " ", wrap(join(album, ", ", year)));
        if (songTitle.isEmpty()) {
            return LoadedTrack.empty();
        }
        LoadedTrack track = new LoadedTrack(songTitle);
        // A readable file counts as online.
        track.online = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                // The retriever reports bits per second, so "128000" becomes 128. Any text that is
                // not a number leaves the field at its default.
                track.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // The bitrate stays unknown.
            }
        }
        return track;
    }

    private static String join(String a, String separator, String b) {
        a = a == null ? "" : a.trim();
        b = b == null ? "" : b.trim();
        // Null and whitespace-only parts count as empty, so the separator appears only between two
        // non-empty parts.
        return a.isEmpty() ? b : b.isEmpty() ? a : a + separator + b;
    }

    private static String wrap(String s) {
        // Empty input stays empty, so a bare "()" is never appended.
        return s.isEmpty() ? s : "(" + s + ")";
    }
}
