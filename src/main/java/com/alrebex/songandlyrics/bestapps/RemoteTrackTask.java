/*
 * Reads the tags of a remote audio file with MediaMetadataRetriever off the main thread, then
 * hands the result to its listener on the main thread.
 */
package com.alrebex.songandlyrics.bestapps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's own metadata from its URL.
 */
class RemoteTrackTask extends TrackInfoTask<String, LoadedTrack> {

    private final OnResultListener listener;

    RemoteTrackTask(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map makes the retriever treat the string as a network URL. A
            // failure here surfaces as a RuntimeException, which turns into an empty track.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return LoadedTrack.empty();
        } finally {
            // release runs on every path, so the retriever is freed even after setDataSource
            // fails.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        listener.onResult(track);
    }
}
