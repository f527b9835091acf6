/*
 * Opens info dialog 2 for one item with no metadata. After closing dialog 3, dropping the details
 * task and removing the earlier info dialog, it sets the owner's title and file name from the item
 * and blanks artist, album, year and comment. It then builds the info text and marks the info as
 * showing.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245902_9f6d45856fShowTrackDialogRunnable implements Runnable {
    final AudioplayerActivity owner;
final AudioItem item;

    Audioplayer_1604245902_9f6d45856fShowTrackDialogRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        AudioplayerActivity.dropDetailsTask(owner);
        // Unlike TrackInfoCallback, this runs removeInfoDialog before the fields are filled and
        // before showingInfo is set.
        AudioplayerActivity.removeInfoDialog(owner);

        owner.infoTitle = item.title;

        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoFileName = item.fileName;

        AudioplayerActivity.buildInfoText(owner);

        owner.showingInfo = true;

        owner.showDialog(2);
    }
}
