package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036ShowTrackDialogRunnable implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1604245811_934651b036ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.this$0);
    AudioplayerActivity.removeInfoDialog(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoFileName = this.val$a.fileName;
    AudioplayerActivity.buildInfoText(this.this$0);
    this.this$0.showingInfo = true;
    // The fields are set before this call so the dialog shows this item.
    this.this$0.showDialog(2);
  }
}
