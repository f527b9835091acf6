package com.valtevan.lullabies;

/**
 * Fills the activity's track fields from the track info, then removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1604245948_c111a067d1TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1604245948_c111a067d1 activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1TrackInfoCallback(
            Audioplayer_1604245948_c111a067d1 activity,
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
        activity.getSleepTimer();
        activity.trackTitle = item.title;
        // With no info, the fields are set to empty strings so values from an earlier track never
        // remain.
        if (info != null)
        {
            activity.trackAuthor = info.author;
            activity.trackAlbum = info.album;
            activity.trackDetails = info.details;
        }
        else
        {
            activity.trackAuthor = "";
            activity.trackAlbum = "";
            activity.trackDetails = "";
        }
        activity.trackNotes = "";
        activity.trackDescription = item.description;
        activity.showFeedbackMessage();
        activity.trackInfoLoaded = true;
        activity.setHeaderIcon();
        activity.showDialog(2);
    }
}
