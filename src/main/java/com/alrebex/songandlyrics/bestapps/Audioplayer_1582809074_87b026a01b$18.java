package com.alrebex.songandlyrics.bestapps;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so no earlier
 * track's details remain.
 */
final 
class Audioplayer_1582809074_87b026a01b$18 implements Runnable {
    final Audio626371 this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$18(Audio626371 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.refreshPlaybackUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo(true);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
