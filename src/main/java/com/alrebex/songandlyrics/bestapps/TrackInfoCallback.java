package com.alrebex.songandlyrics.bestapps;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio626371 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio626371 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // This closes dialog 3 before filling the fields that dialog 2 shows.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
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
        owner.showDialog(2);
    }
}
