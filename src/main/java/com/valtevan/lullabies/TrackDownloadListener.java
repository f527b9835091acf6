package com.valtevan.lullabies;

/**
 * Ties one AudioItem to a download so the player knows which track a result or error belongs to.
 */
final class TrackDownloadListener implements DownloadCallbacks.DownloadListener {

  final com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6 player;
  final AudioItem item;

  TrackDownloadListener(com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult results) {
    // The result is passed on unchanged, together with this listener's item.
    this.player.handleDownloadResult(this.item, results);
  }

  @Override
  public final void onDownloadStatus(String error, int status) {
    // keep the message only for the statuses -3 and -1
    if ( status==(-3) || status==(-1) ) {
      this.player.downloadError = error;
    }
  }
}
