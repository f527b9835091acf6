package com.valtevan.lullabies;

/**
 * Handles the download callback
 */
final class TrackLoadCallback implements TrackDownloader.DownloadListener {
    final Audioplayer_1604246048_466d0fd622 owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1604246048_466d0fd622 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackData(DownloadResult res) {
        // Passes the result to the owner together with the item this callback was made for.
        owner.onTrackDataLoaded(item, res);
    }

    @Override
    public final void onTrackError(String error, int errorCode) {
        // Only codes -3 and -1 keep the message in trackErrorMessage; other errors are dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            owner.trackErrorMessage = error;
        }
    }
}
