package com.alrebex.songandlyrics.bestapps;

/**
 * Replaces the progress dialog with the track info dialog, showing the item's details.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Audio626371 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio626371 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // This closes the progress dialog before filling the fields that the track info dialog shows.
        owner.removeDialog(Audio626371.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set empty, so no values from an earlier
        // track are shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo(true);
        owner.showingTrackInfo = true;
        owner.refreshPlaybackUi();
        owner.showDialog(Audio626371.DIALOG_TRACK_INFO);
    }
}
