package com.valtevan.lullabies;

/**
 * Same dialog steps as the track-info callback, but without track info. Author, album and details
 * are cleared so values from an earlier track don't remain.
 */
final class Audioplayer_1604245948_c111a067d1ShowDialogTask implements Runnable
{
    final Audioplayer_1604245948_c111a067d1 activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1ShowDialogTask(final Audioplayer_1604245948_c111a067d1 activity, final AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.getSleepTimer();
        activity.setHeaderIcon();
        activity.trackTitle = item.title;
        activity.trackAuthor = "";
        activity.trackAlbum = "";
        activity.trackDetails = "";
        activity.trackNotes = "";
        activity.trackDescription = item.description;
        activity.showFeedbackMessage();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
