package com.alrebex.songandlyrics.bestapps;

/**
 * Receives the stream lookup result for one item and passes it to the outer player.
 */
final
class Audioplayer_1582809074_87b026a01b$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1582809074_87b026a01b this$0;
    final AudioItem val$item;

    Audioplayer_1582809074_87b026a01b$16(Audioplayer_1582809074_87b026a01b this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadedTrack loadedtrack) {
        Audioplayer_1582809074_87b026a01b.access$3300(this$0, val$item, loadedtrack);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message. Every other code is ignored.
        if (code == -3 || code == -1) {
            this$0.streamErrorMessage = message;
        }
    }
}
