/*
 * Hands a loaded track, together with the stored item, to the owner's showTrackInfo. For status
 * codes -3 and -1, it keeps the html in lastBadHtml and ignores other codes.
 */
package com.alrebex.songandlyrics.bestapps;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final private Audio626371 owner;
    final private AudioItem item;

    TrackInfoResultListener(Audio626371 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(LoadedTrack loadedTrack) {
        owner.showTrackInfo(item, loadedTrack);
    }

    @Override
    public void onStatus(String html, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
