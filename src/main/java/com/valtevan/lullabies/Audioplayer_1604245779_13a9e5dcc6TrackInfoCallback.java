/*
 * Does the same work as AudioplayerActivityTrackInfoCallback. After a cached file's track info is
 * read, it closes dialog 3, fills the activity's info fields and shows a rebuilt dialog 2.
 */
package com.valtevan.lullabies;

/**
 * Fills the player's track info fields from looked-up results, then shows dialog 2.
 */
final class Audioplayer_1604245779_13a9e5dcc6TrackInfoCallback implements TrackInfoListener {
  final AudioplayerActivity player;
  final AudioItem item;

  Audioplayer_1604245779_13a9e5dcc6TrackInfoCallback(AudioplayerActivity player, AudioItem item) {
    this.player = player;
    this.item = item;
  } // end constructor

  @Override
  public final void onTrackInfo(TrackInfo results) {
    // The progress dialog closes and the task is dropped first, whatever the results.
    this.player.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.player);
    this.player.infoTitle = this.item.title;
    // Null results clear artist, album and year, so values from an earlier track never show.
    if ( results!=null ) {
      this.player.infoArtist = results.artist;
      this.player.infoAlbum = results.album;
      this.player.infoYear = results.year;
    } else {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    } // end if
    // The comment is always empty here.
    this.player.infoComment = "";
    this.player.infoFileName = this.item.fileName;
    // The text is built from the fields just set; removing dialog 2 afterwards makes showDialog
    // create it with this text.
    AudioplayerActivity.buildInfoText(this.player);
    this.player.showingInfo = true;
    AudioplayerActivity.removeInfoDialog(this.player);
    this.player.showDialog(2);
  } // end method
} // end class
