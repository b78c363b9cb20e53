package com.torvevio.libye.elynaapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio487937 owner;

    TrackInfoErrorRunnable(Audio487937 audio) {
        this.owner = audio;
    }

    @Override
    final public void run() {
        // Closes the progress dialog, then reports by toast that track info could not be fetched.
        this.owner.removeDialog(Audio487937.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
