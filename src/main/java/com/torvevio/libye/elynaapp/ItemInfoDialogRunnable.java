package com.torvevio.libye.elynaapp;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are all empty.
 */
final class ItemInfoDialogRunnable implements Runnable {
    final Audio487937 owner;
    final AudioItem item;

    ItemInfoDialogRunnable(Audio487937 audio, AudioItem audioItem) {
        this.owner = audio; this.item = audioItem;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(Audio487937.DIALOG_PROGRESS);
        this.owner.pendingInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio487937.DIALOG_TRACK_INFO);
    }
}
