/*
 * Receives track info for an item and shows it in the activity's info dialog. It closes dialog 3,
 * drops the details task and fills the info fields. Then it builds the text and replaces any old
 * info dialog with dialog 2.
 */
package com.valtevan.lullabies;

final class TrackInfoHandler implements TrackInfoListener {

    private final AudioplayerActivity activity;

    private final AudioItem item;

    TrackInfoHandler(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.valtevan.lullabies.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        activity.infoTitle = this.item.title;
        // Null info leaves comment, artist and album blank. Title and description always come from
        // the item.
        if (trackInfo != null) {
            // The track's year is stored in infoComment, while infoYear is set to blank below in
            // both cases.
            activity.infoComment = trackInfo.year;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoComment = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoYear = "";
        activity.infoFileName = this.item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        AudioplayerActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
