/*
 * Forwards one item's AudioDetailsTask result to AudioplayerActivity.detailsLoaded and stores
 * error messages of types -3 and -1 on the activity, just as AudioplayerActivityDetailsListener
 * does.
 */
package com.valtevan.lullabies;

/**
 * Ties one AudioItem to a download so the player knows which track a result or error belongs to.
 */
final class Audioplayer_1604245779_13a9e5dcc6TrackDownloadListener implements AudioDetailsTask.ItemListener {

  /**
   * The activity that receives both the details and any kept error message.
   */
  final AudioplayerActivity player;
  final AudioItem item;

  Audioplayer_1604245779_13a9e5dcc6TrackDownloadListener(AudioplayerActivity player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioDetails results) {
    // The result is passed on unchanged, together with this listener's item.
    AudioplayerActivity.detailsLoaded(this.player, this.item, results);
  }

  @Override
  public final void onError(String error, int status) {
    // keep the message only for the statuses -3 and -1
    if ( status==(-3) || status==(-1) ) {
      this.player.lastErrorMessage = error;
    }
  }
}
