/*
 * Handles metadata arriving for one item. It closes dialog 3, drops the owner's details task,
 * copies the item's title and file name and the metadata's artist, album and year into the owner's
 * info fields, then builds the info text. Last, it marks the info as showing, removes the earlier
 * info dialog and opens dialog 2.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036TrackInfoCallback implements TrackInfoListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1604245811_934651b036TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // removeDialog discards dialog 3, so it is built fresh the next time it is shown.
    this.owner.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.owner);
    this.owner.infoTitle = this.item.title;
    // With null trackInfo the fields are blanked, so no artist, album or year carries over from a
    // previous track.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    // The comment is blank on both branches; only artist, album and year depend on trackInfo.
    this.owner.infoComment = "";
    this.owner.infoFileName = this.item.fileName;
    AudioplayerActivity.buildInfoText(this.owner);
    this.owner.showingInfo = true;
    AudioplayerActivity.removeInfoDialog(this.owner);
    // All fields are assigned before showDialog(2), so the dialog is built from this item's
    // values.
    this.owner.showDialog(2);
  }
}
