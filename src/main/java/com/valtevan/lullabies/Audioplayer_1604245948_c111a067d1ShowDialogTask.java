package com.valtevan.lullabies;

/**
 * Same dialog steps as the track-info callback, but without track info. Author, album and details
 * are cleared so values from an earlier track don't remain.
 */
final class Audioplayer_1604245948_c111a067d1ShowDialogTask implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1ShowDialogTask(final AudioplayerActivity activity, final AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.access$4900(activity);
        AudioplayerActivity.access$5100(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = item.description;
        AudioplayerActivity.access$4700(activity);
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
