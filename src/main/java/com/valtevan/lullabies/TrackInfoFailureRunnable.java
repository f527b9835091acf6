/*
 * Handles a failed track-info lookup: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    private final AudioplayerActivity activity;

    TrackInfoFailureRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
