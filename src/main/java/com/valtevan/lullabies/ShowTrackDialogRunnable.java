package com.valtevan.lullabies;

/**
 * Shows the same dialog as TrackInfoCallback, but without metadata, leaving only file name and
 * description.
 */
final class ShowTrackDialogRunnable
    implements Runnable
{
    final AudioItem item;
    final Audioplayer_1604245847_a3d4a5a3f1 activity;

    ShowTrackDialogRunnable(Audioplayer_1604245847_a3d4a5a3f1 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1604245847_a3d4a5a3f1.resetTrackInfo(activity);
        // Cleared before the fields are filled, unlike TrackInfoCallback, which clears after
        // setting dialogReady.
        Audioplayer_1604245847_a3d4a5a3f1.clearDialogState(activity);
        activity.itemFileName = item.fileName;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.itemDescription = item.description;
        Audioplayer_1604245847_a3d4a5a3f1.refreshTrackViews(activity);
        activity.dialogReady = true;
        activity.showDialog(2);
    }
}
