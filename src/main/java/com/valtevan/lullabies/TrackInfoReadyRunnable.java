package com.valtevan.lullabies;

/**
 * Shows the track info dialog without additional track details
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1604246048_466d0fd622 owner;
    final AudioItem item;

    TrackInfoReadyRunnable(Audioplayer_1604246048_466d0fd622 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // onTrackInfoReady runs here before the fields are filled, whereas TrackInfoCallback calls
        // it after refreshTrackInfo.
        owner.onTrackInfoReady();

        owner.trackInfoTitle = item.title;
        // Only the title and description are known here; the other fields are cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
