/*
 * Error path for a track info request: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving the owner's info fields untouched.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

final class Audioplayer_1604245811_934651b036TrackInfoErrorRunnable implements Runnable
{
  final AudioplayerActivity owner;

  Audioplayer_1604245811_934651b036TrackInfoErrorRunnable(AudioplayerActivity activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
