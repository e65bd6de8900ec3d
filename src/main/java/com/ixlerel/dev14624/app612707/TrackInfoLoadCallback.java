/*
 * Item-loader callback: a loaded StationInfo goes with the item to owner.loadTrackInfo.
 */
package com.ixlerel.dev14624.app612707;

final
class TrackInfoLoadCallback implements ItemLoader.ItemCallback {
    final Audioplayer_1582770685_4b50484168 owner;
    final AudioItem item;

    TrackInfoLoadCallback(final Audioplayer_1582770685_4b50484168 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StationInfo result) {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html,
                              final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
