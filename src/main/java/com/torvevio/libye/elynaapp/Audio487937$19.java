package com.torvevio.libye.elynaapp;

import android.widget.Toast;

final class Audio487937$19 implements Runnable {
    final Audio487937 owner;

    Audio487937$19(Audio487937 audio) {
        this.owner = audio;
    }

    @Override
    final public void run() {
        // Closes dialog 3, then reports by toast that track info could not be fetched.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
