package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036$16 implements TrackLoader.Listener
{
  final Audioplayer_1604245811_934651b036 this$0;
  final AudioItem val$a;

  Audioplayer_1604245811_934651b036$16(Audioplayer_1604245811_934651b036 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackLoaded(TrackResult result)
  {
    // Forwards the result together with the item this listener was created for.
    Audioplayer_1604245811_934651b036.access$3200(this.this$0, this.val$a, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 update statusMessage. Any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.statusMessage = message;
  }
}
