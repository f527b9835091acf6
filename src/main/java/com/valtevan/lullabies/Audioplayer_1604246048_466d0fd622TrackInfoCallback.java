/*
 * On arrival of metadata for one item, closes dialog 3 and drops the details task. It sets the
 * owner's title and file name fields from the item and artist, album and year from trackInfo, and
 * blanks the comment. It then builds the info text and opens dialog 2.
 */
package com.valtevan.lullabies;

/**
 * Fills in the track info and shows the track info dialog
 */
final class Audioplayer_1604246048_466d0fd622TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1604246048_466d0fd622TrackInfoCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and drops the details task before filling in the fields and showing
        // dialog 2.
        owner.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(owner);

        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            // With no trackInfo these fields are cleared, so no values from an earlier track
            // remain.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoFileName = item.description;
        // Runs after every info field is assigned and before showingInfo is set.
        AudioplayerActivity.buildInfoText(owner);
        owner.showingInfo = true;
        AudioplayerActivity.removeInfoDialog(owner);
        owner.showDialog(2);
    }
}
