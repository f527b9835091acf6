package com.valtevan.lullabies;

/**
 * Fills the player's track info fields from looked-up results, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1604245779_13a9e5dcc6 player;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1604245779_13a9e5dcc6 player, AudioItem item) {
    this.player = player;
    this.item = item;
  } // end constructor

  @Override
  public final void onTrackInfo(TrackInfo results) {
    this.player.removeDialog(3);
    this.player.setActionBar();
    this.player.infoTitle = this.item.title;
    // Null results clear artist, album and genre, so values from an earlier track never show.
    if ( results!=null ) {
      this.player.infoArtist = results.artist;
      this.player.infoAlbum = results.album;
      this.player.infoGenre = results.genre;
    } else {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    } // end if
    // The comment is always empty here.
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    this.player.openContextMenu();
    this.player.showingTrackInfo = true;
    this.player.resetTrackInfoDialog();
    this.player.showDialog(2);
  } // end method
} // end class
