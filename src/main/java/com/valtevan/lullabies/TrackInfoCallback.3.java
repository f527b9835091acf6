package com.valtevan.lullabies;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1604245902_9f6d45856f owner;
final AudioItem item;

    TrackInfoCallback(Audioplayer_1604245902_9f6d45856f owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1604245902_9f6d45856f.clearTrackState(owner);

        owner.trackName = item.name;

        // A null trackInfo still shows dialog 2, with artist, album and genre set to empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }

        owner.trackComment = "";
        owner.trackPath = item.path;

        Audioplayer_1604245902_9f6d45856f.refreshTrackViews(owner);

        // The ready flag is set only after every field is filled and the views are refreshed.
        owner.trackInfoReady = true;

        Audioplayer_1604245902_9f6d45856f.updateDisplay(owner);

        owner.showDialog(2);
    }
}
