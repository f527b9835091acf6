package com.valtevan.lullabies;

/**
 * Shows the track info dialog with only the title and path; artist, album, year and comment are
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final AudioplayerActivity player;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioplayerActivity player, AudioItem item) {
    this.player = player;
    this.item = item;
  } // end constructor

  @Override
  public final void run() {
    this.player.removeDialog(3);
    AudioplayerActivity.dropDetailsTask(this.player);
    // The dialog is reset before the fields are filled, unlike TrackInfoCallback.
    AudioplayerActivity.removeInfoDialog(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoFileName = this.item.fileName;
    AudioplayerActivity.buildInfoText(this.player);
    this.player.showingInfo = true;
    this.player.showDialog(2);
  } // end method
} // end class
