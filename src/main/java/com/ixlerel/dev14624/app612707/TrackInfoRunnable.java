/*
 * Shows track info from the AudioItem alone: it closes dialog 3, sets title and description with
 * the other fields blank, and opens dialog 2.
 */
package com.ixlerel.dev14624.app612707;

final
class TrackInfoRunnable implements Runnable {
    final Audioplayer_1582770685_4b50484168 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audioplayer_1582770685_4b50484168 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the view is refreshed right after clearing, before the new fields are assigned;
        // dialog 2 is opened only after prepareTrackInfoDialog.
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
