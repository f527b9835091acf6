package com.valtevan.lullabies;

import android.widget.Toast;

/**
 * Handles a track info error
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1604246048_466d0fd622 owner;

    TrackInfoErrorRunnable(Audioplayer_1604246048_466d0fd622 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the toast; no track info dialog is shown on error.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
