/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

final class Audioplayer_1604245948_c111a067d1ToastTask implements Runnable
{
    final AudioplayerActivity activity;

    Audioplayer_1604245948_c111a067d1ToastTask(AudioplayerActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The activity serves as the Context for the toast, so this has to run on the UI thread.
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
