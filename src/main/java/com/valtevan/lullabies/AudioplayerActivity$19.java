package com.valtevan.lullabies;

import android.widget.Toast;

// anonymous class implementing the Runnable interface
final class AudioplayerActivity$19
implements Runnable
{
    // the enclosing activity
    final AudioplayerActivity owner;

    AudioplayerActivity$19( AudioplayerActivity c )
    {
        this.owner = c;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure only by toast. No info dialog is shown.
        owner.removeDialog( 3 );

        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
                ).show();
    }
}
