package com.alrebex.songandlyrics.bestapps;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
final
class Audioplayer_1582809074_87b026a01b$19 implements Runnable {
    final Audio626371 this$0;

    Audioplayer_1582809074_87b026a01b$19(Audio626371 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
