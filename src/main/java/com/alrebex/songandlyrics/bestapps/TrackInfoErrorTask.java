package com.alrebex.songandlyrics.bestapps;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast.
 */
final class TrackInfoErrorTask implements Runnable {
    final private Audio626371 owner;

    TrackInfoErrorTask(Audio626371 instance) {
        owner = instance;
    }

    @Override
    public void run() {
        // This closes the progress dialog before the failure toast appears.
        owner.removeDialog(Audio626371.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
