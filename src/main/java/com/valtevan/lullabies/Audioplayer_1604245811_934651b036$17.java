package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036$17 implements TrackInfoListener
{
  final Audioplayer_1604245811_934651b036 this$0;
  final AudioItem val$a;

  Audioplayer_1604245811_934651b036$17(Audioplayer_1604245811_934651b036 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // removeDialog discards dialog 3, so it is built fresh the next time it is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1604245811_934651b036.access$4900(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    // With null trackInfo the fields are blanked, so no artist, album or genre carries over from a
    // previous track.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$a.path;
    Audioplayer_1604245811_934651b036.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1604245811_934651b036.access$5100(this.this$0);
    // All fields are assigned before showDialog(2), so the dialog is built from this item's
    // values.
    this.this$0.showDialog(2);
  }
}
