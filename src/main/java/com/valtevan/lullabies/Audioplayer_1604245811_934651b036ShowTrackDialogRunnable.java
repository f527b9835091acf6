/*
 * Opens info dialog 2 for one item without metadata. It closes dialog 3, drops the owner's details
 * task and removes the earlier info dialog. It then sets the title and file name from the item,
 * blanks artist, album, year and comment, builds the info text and marks the info as showing.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036ShowTrackDialogRunnable implements Runnable
{
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1604245811_934651b036ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.owner);
    AudioplayerActivity.removeInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoFileName = this.item.fileName;
    AudioplayerActivity.buildInfoText(this.owner);
    this.owner.showingInfo = true;
    // The fields are set before this call so the dialog shows this item.
    this.owner.showDialog(2);
  }
}
