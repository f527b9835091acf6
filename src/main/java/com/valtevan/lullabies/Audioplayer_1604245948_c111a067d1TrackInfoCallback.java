/*
 * Receives track info for one item and shows it in the activity's info dialog: it sets the title,
 * the file name (from the item description) and the artist, album and year, rebuilds the info
 * text, then replaces any open info dialog with a new one.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245948_c111a067d1TrackInfoCallback implements TrackInfoListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1TrackInfoCallback(
            AudioplayerActivity activity,
            AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoFileName = item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        // Here the old info dialog is removed only after the new text is built and just before
        // dialog 2 is shown, whereas the show-dialog task removes it first.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
