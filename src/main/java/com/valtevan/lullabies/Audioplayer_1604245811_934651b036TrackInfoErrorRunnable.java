package com.valtevan.lullabies;

import android.widget.Toast;

final class Audioplayer_1604245811_934651b036TrackInfoErrorRunnable implements Runnable
{
  final AudioplayerActivity this$0;

  Audioplayer_1604245811_934651b036TrackInfoErrorRunnable(AudioplayerActivity activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed before the toast. A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
