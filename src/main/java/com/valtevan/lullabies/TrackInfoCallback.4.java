package com.valtevan.lullabies;

/**
 * Fills in the track info and shows the track info dialog
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1604246048_466d0fd622 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1604246048_466d0fd622 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and cancels the request before filling in the fields and showing dialog
        // 2.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            // With no trackInfo these fields are cleared, so no values from an earlier track
            // remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.onTrackInfoReady();
        owner.showDialog(2);
    }
}
