package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036$18 implements Runnable
{
  final Audioplayer_1604245811_934651b036 this$0;
  final AudioItem val$a;

  Audioplayer_1604245811_934651b036$18(Audioplayer_1604245811_934651b036 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1604245811_934651b036.access$4900(this.this$0);
    Audioplayer_1604245811_934651b036.access$5100(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$a.path;
    Audioplayer_1604245811_934651b036.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    // The fields are set before this call so the dialog shows this item.
    this.this$0.showDialog(2);
  }
}
