package com.valtevan.lullabies;

/**
 * Fills the activity's track fields for one item and shows dialog 2 once metadata arrives.
 */
final class TrackInfoCallback
    implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1604245847_a3d4a5a3f1 activity;

    TrackInfoCallback(Audioplayer_1604245847_a3d4a5a3f1 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1604245847_a3d4a5a3f1.resetTrackInfo(activity);
        activity.itemFileName = item.fileName;
        // Null track info blanks title, artist and album. The file name and description still come
        // from the item.
        if(trackinfo != null)
        {
            activity.trackTitle = trackinfo.title;
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        // Genre is always blank, even when track info is present.
        activity.trackGenre = "";
        activity.itemDescription = item.description;
        Audioplayer_1604245847_a3d4a5a3f1.refreshTrackViews(activity);
        activity.dialogReady = true;
        Audioplayer_1604245847_a3d4a5a3f1.clearDialogState(activity);
        activity.showDialog(2);
    }
}
