/*
 * Fills the owner's track-info fields from an AudioItem and a fetched TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.ixlerel.dev14624.app612707;

final
class TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1582770685_4b50484168 owner;
    final AudioItem item;

    TrackInfoDialogCallback(final Audioplayer_1582770685_4b50484168 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank; the shoutcast field is blanked in
        // either case.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field must be set before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}
