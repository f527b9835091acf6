/*
 * Closes dialog 3 and drops the details task, then copies the file name and description from the
 * item, and the title, artist and album fields from trackinfo, into the activity. It then builds
 * the info text, sets showingInfo, removes the earlier info dialog and opens dialog 2.
 */
package com.valtevan.lullabies;

/**
 * Fills the activity's track fields for one item and shows dialog 2 once metadata arrives.
 */
final class Audioplayer_1604245847_a3d4a5a3f1TrackInfoCallback
    implements TrackInfoListener
{
    final AudioItem item;
    final AudioplayerActivity activity;

    Audioplayer_1604245847_a3d4a5a3f1TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        activity.infoFileName = item.fileName;
        // Null track info blanks title, artist and album. The file name and description still come
        // from the item.
        if(trackinfo != null)
        {
            activity.infoTitle = trackinfo.year;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else
        {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The year is always blank, even when track info is present.
        activity.infoYear = "";
        // The comment takes the item's description on both branches, never a value from trackinfo.
        activity.infoComment = item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        // Removed after showingInfo is set, just before the new dialog opens.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
