package com.torvevio.libye.elynaapp;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * all empty.
 */
final class Audio487937$18 implements Runnable {
    final Audio487937 owner;
    final AudioItem item;

    Audio487937$18(Audio487937 audio, AudioItem audioItem) {
        this.owner = audio; this.item = audioItem;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        this.owner.pendingInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
