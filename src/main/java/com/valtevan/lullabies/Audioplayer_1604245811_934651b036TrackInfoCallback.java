package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036TrackInfoCallback implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1604245811_934651b036TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // removeDialog discards dialog 3, so it is built fresh the next time it is shown.
    this.this$0.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // With null trackInfo the fields are blanked, so no artist, album or genre carries over from a
    // previous track.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoFileName = this.val$a.fileName;
    AudioplayerActivity.buildInfoText(this.this$0);
    this.this$0.showingInfo = true;
    AudioplayerActivity.removeInfoDialog(this.this$0);
    // All fields are assigned before showDialog(2), so the dialog is built from this item's
    // values.
    this.this$0.showDialog(2);
  }
}
