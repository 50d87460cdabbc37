package com.alrebex.songandlyrics.bestapps;

/**
 * Receives the stream lookup result for one item and passes it to the outer player.
 */
final
class Audioplayer_1582809074_87b026a01b$16 implements StreamInfoTask.ResultListener {
    final Audio626371 this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$16(Audio626371 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack) {
        this$0.showTrackInfo(val$item, loadedtrack);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only error codes -3 and -1 keep their message. Every other code is ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
