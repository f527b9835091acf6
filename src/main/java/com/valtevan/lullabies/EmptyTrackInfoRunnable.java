package com.valtevan.lullabies;

/**
 * Shows the track info dialog with only the item's name and description and every other field
 * blank.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    private final Audioplayer_1604246026_4cfc320551 activity;

    private final AudioItem item;

    EmptyTrackInfoRunnable(Audioplayer_1604246026_4cfc320551 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Audioplayer_1604246026_4cfc320551 activity = this.activity;
        activity.removeDialog(3);
        Audioplayer_1604246026_4cfc320551.resetTrackInfo(activity);
        Audioplayer_1604246026_4cfc320551.prepareTrackInfoDialog(activity);
        activity.trackName = this.item.name;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDetails = "";
        activity.trackDescription = this.item.description;
        Audioplayer_1604246026_4cfc320551.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
