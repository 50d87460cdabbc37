package com.alrebex.songandlyrics.bestapps;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final private Audio626371 owner;

    TrackInfoErrorTask(Audio626371 instance) {
        owner = instance;
    }

    @Override
    public void run() {
        // This closes dialog 3 before the failure toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
