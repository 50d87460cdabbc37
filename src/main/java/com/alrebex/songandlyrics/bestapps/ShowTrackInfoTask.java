package com.alrebex.songandlyrics.bestapps;

final class ShowTrackInfoTask implements Runnable {
    private final Audio626371 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio626371 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public void run() {
        // Views are refreshed before the fields change. Only the title and description are filled,
        // and the rest are blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.refreshPlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo(true);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
