/*
 * Shows the info dialog for an item that has no track details. It closes dialog 3 and any pending
 * details task, then fills the activity's info fields from the item's title and description, with
 * the rest blank. Finally it builds the text and opens dialog 2.
 */
package com.valtevan.lullabies;

final class EmptyTrackInfoRunnable implements Runnable {

    private final AudioplayerActivity activity;

    private final AudioItem item;

    EmptyTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = this.item.title;
        activity.infoComment = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoFileName = this.item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
