/*
 * Runs when track info can't be fetched. It touches none of the activity's info fields and leaves
 * showingInfo as it was, so only dialog 3 closes and the toast appears.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1604245847_a3d4a5a3f1TrackInfoErrorRunnable
    implements Runnable
{
    final AudioplayerActivity activity;

    Audioplayer_1604245847_a3d4a5a3f1TrackInfoErrorRunnable(AudioplayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
