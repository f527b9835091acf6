/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
  final AudioplayerActivity player;

  ShowTrackInfoErrorRunnable(AudioplayerActivity player) {
    this.player = player;
  } // end constructor

  @Override
  public final void run() {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } // end method
} // end class
