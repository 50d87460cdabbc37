package com.alrebex.songandlyrics.bestapps;

/**
 * Replaces dialog 3 with dialog 2, showing the item's details.
 */
final 
class Audioplayer_1582809074_87b026a01b$17 implements TrackInfoListener {
    final Audioplayer_1582809074_87b026a01b this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$17(Audioplayer_1582809074_87b026a01b this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1582809074_87b026a01b.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Without track info, artist, album and genre are set empty, so no values from an earlier
        // track are shown.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1582809074_87b026a01b.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1582809074_87b026a01b.access$5500(this$0);
        this$0.showDialog(2);
    }
}
