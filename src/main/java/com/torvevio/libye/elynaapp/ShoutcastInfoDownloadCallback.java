/*
 * Handles the end of a stream-metadata download for one item. Success opens that item's track info
 * dialog with the metadata; some errors store the returned text on the owner.
 */
package com.torvevio.libye.elynaapp;

final class ShoutcastInfoDownloadCallback implements ShoutcastInfoTask.DownloadCallback {
    final Audio487937 owner;
    final AudioItem item;

    ShoutcastInfoDownloadCallback(Audio487937 audio, AudioItem audioItem) { this.owner = audio; this.item = audioItem; }

    @Override
    final public void onDownloadComplete(StreamMetadata metadata) {
        this.owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    final public void onDownloadError( String html, int errorCode) {
        // Only these error codes keep the returned text.
        switch(errorCode) {
            case -3:
                this.owner.lastBadHtml = html;
                break;
            case -1:
                this.owner.lastBadHtml = html;
                break;
        }
    }
}
