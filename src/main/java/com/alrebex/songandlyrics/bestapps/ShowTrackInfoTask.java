package com.alrebex.songandlyrics.bestapps;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * cleared so no earlier track's details remain.
 */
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
        owner.removeDialog(Audio626371.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog(Audio626371.DIALOG_TRACK_INFO);
    }
}
