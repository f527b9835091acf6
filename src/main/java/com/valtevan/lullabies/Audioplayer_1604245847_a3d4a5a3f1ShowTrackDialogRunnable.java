/*
 * Opens dialog 2 for one item without waiting for metadata. It closes dialog 3, drops the details
 * task and removes the earlier info dialog, then fills the file name and takes the comment from
 * the item's description, leaving title, artist, album and year blank. Last, it builds the info
 * text and shows the dialog.
 */
package com.valtevan.lullabies;

/**
 * Shows the same dialog as TrackInfoCallback, but without metadata, leaving only file name and
 * description.
 */
final class Audioplayer_1604245847_a3d4a5a3f1ShowTrackDialogRunnable
    implements Runnable
{
    final AudioItem item;
    final AudioplayerActivity activity;

    Audioplayer_1604245847_a3d4a5a3f1ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        // Cleared before the fields are filled, unlike TrackInfoCallback, which clears after
        // setting showingInfo.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoFileName = item.fileName;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
