package com.valtevan.lullabies;

/**
 * Fills the activity's track fields from the looked-up info and shows the track info dialog.
 */
final class TrackInfoHandler implements TrackInfoListener {

    private final Audioplayer_1604246026_4cfc320551 activity;

    private final AudioItem item;

    TrackInfoHandler(Audioplayer_1604246026_4cfc320551 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.valtevan.lullabies.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1604246026_4cfc320551 activity = this.activity;
        activity.removeDialog(3);
        // Reset first, so nothing from an earlier track is left behind.
        Audioplayer_1604246026_4cfc320551.resetTrackInfo(activity);
        activity.trackName = this.item.name;
        // Null info leaves title, artist and album blank. Name and description always come from
        // the item.
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackDetails = "";
        activity.trackDescription = this.item.description;
        // The fields are set before the update and the dialog preparation, so both read this
        // track's values.
        Audioplayer_1604246026_4cfc320551.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        Audioplayer_1604246026_4cfc320551.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
