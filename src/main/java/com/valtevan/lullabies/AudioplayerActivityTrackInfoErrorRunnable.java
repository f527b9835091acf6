/*
 * Runs on the main thread after a failed read, closing the progress dialog and showing a long
 * toast.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

// reports that the track info could not be read
final class AudioplayerActivityTrackInfoErrorRunnable
implements Runnable
{
    // the activity it reports to
    final AudioplayerActivity owner;

    AudioplayerActivityTrackInfoErrorRunnable( AudioplayerActivity c )
    {
        this.owner = c;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure only by toast. No info dialog is shown.
        owner.removeDialog( 3 );

        // The toast shows a fixed string resource, not the stored error text.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
                ).show();
    }
}
