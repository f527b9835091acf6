/*
 * Failure path for a track info request: no info field on the owner changes and showingInfo keeps
 * its value, while dialog 3 closes and the unable_to_get_track_info message shows as a long toast.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

/**
 * Handles a track info error
 */
final class Audioplayer_1604246048_466d0fd622TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1604246048_466d0fd622TrackInfoErrorRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the toast; no track info dialog is shown on error.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
