package com.valtevan.lullabies;

/**
 * Shows the track info dialog with only the title and path; artist, album, genre and comment are
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6 player;
  final AudioItem item;

  ShowTrackInfoRunnable(com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6 player, AudioItem item) {
    this.player = player;
    this.item = item;
  } // end constructor

  @Override
  public final void run() {
    this.player.removeDialog(3);
    this.player.setActionBar();
    // The dialog is reset before the fields are filled, unlike TrackInfoCallback.
    this.player.resetTrackInfoDialog();
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    this.player.openContextMenu();
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  } // end method
} // end class
