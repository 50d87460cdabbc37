package com.alrebex.songandlyrics.bestapps;

/**
 * Shows dialog 2 with only the item's title and URL. The other fields are cleared so no earlier
 * track's details remain.
 */
final 
class Audioplayer_1582809074_87b026a01b$18 implements Runnable {
    final Audioplayer_1582809074_87b026a01b this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$18(Audioplayer_1582809074_87b026a01b this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1582809074_87b026a01b.access$5300(this$0);
        Audioplayer_1582809074_87b026a01b.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1582809074_87b026a01b.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
