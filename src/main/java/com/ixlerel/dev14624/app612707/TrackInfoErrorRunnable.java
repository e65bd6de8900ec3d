/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev14624.app612707;

import android.widget.Toast;

final
class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1582770685_4b50484168 owner;

    TrackInfoErrorRunnable(final Audioplayer_1582770685_4b50484168 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
