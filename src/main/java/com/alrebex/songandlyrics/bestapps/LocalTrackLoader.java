/*
 * Opens an asset's byte range in MediaMetadataRetriever on a background thread and turns the
 * result into a track through readMetadata from TrackInfoTask. The track is then handed to the
 * listener on the main thread.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's own metadata.
 */
class LocalTrackLoader extends TrackInfoTask<AssetFileDescriptor, LoadedTrack> {

    private final OnResultListener listener;

    LocalTrackLoader(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into a file that
            // holds other data as well.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws a runtime exception for data it cannot read, which gives the
            // shared empty track.
            return LoadedTrack.empty();
        } finally {
            // The retriever and the descriptor are freed whatever the outcome, so the caller must
            // not use the descriptor afterwards.
            try {
                retriever.release();
                afd.close();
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
