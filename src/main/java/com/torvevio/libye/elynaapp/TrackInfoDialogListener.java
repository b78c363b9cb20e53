package com.torvevio.libye.elynaapp;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio487937 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio487937 audio, AudioItem audioItem) { this.owner = audio; this.item = audioItem; }

    @Override
    final public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is removed before any track field is changed.
        this.owner.removeDialog(Audio487937.DIALOG_PROGRESS);
        this.owner.pendingInfoTask = null;
        this.owner.trackInfoTitle = item.title;
        // A null result still opens the track info dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = ""; this.owner.trackInfoAlbum = ""; this.owner.trackInfoYear = "";
        }
        // Always cleared here, so a value from an earlier lookup is not shown.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(Audio487937.DIALOG_TRACK_INFO);
    }
}
