package com.valtevan.lullabies;

/**
 * Shows the track info dialog with only the item's name and description and every other field
 * blank.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    private final AudioplayerActivity activity;

    private final AudioItem item;

    EmptyTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AudioplayerActivity activity = this.activity;
        activity.removeDialog(3);
        AudioplayerActivity.access$4900(activity);
        AudioplayerActivity.access$5100(activity);
        activity.infoTitle = this.item.title;
        activity.infoComment = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoFileName = this.item.description;
        AudioplayerActivity.access$4700(activity);
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
