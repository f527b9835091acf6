/*
 * When metadata arrives for one item, closes dialog 3 and drops the details task, then fills the
 * owner's info fields from the item's title and file name and the metadata's artist, album and
 * year. It builds the info text, removes the earlier info dialog and opens dialog 2.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245902_9f6d45856fTrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity owner;
final AudioItem item;

    Audioplayer_1604245902_9f6d45856fTrackInfoCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(owner);

        owner.infoTitle = item.title;

        // A null trackInfo still shows dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // The comment is always blank here, whether or not trackInfo is present.
        owner.infoComment = "";
        owner.infoFileName = item.fileName;

        AudioplayerActivity.buildInfoText(owner);

        // showingInfo is set only after every field is filled and the text is built.
        owner.showingInfo = true;

        AudioplayerActivity.removeInfoDialog(owner);

        owner.showDialog(2);
    }
}
