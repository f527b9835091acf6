/*
 * Failure path of a track info request: closes dialog 3, as the success paths also do, and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

final class Audioplayer_1604245902_9f6d45856fTrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1604245902_9f6d45856fTrackInfoErrorRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This only closes dialog 3 and shows a toast. The owner's track fields are left
        // unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
