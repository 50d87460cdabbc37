package com.alrebex.songandlyrics.bestapps;

/**
 * Replaces dialog 3 with dialog 2, showing the item's details.
 */
final 
class Audioplayer_1582809074_87b026a01b$17 implements TrackInfoListener {
    final Audio626371 this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$17(Audio626371 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and genre are set empty, so no values from an earlier
        // track are shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo(true);
        this$0.showingTrackInfo = true;
        this$0.refreshPlaybackUi();
        this$0.showDialog(2);
    }
}
