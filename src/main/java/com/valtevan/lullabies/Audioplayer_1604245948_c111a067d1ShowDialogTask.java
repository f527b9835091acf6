/*
 * Shows the info dialog for one item with only its title and description filled in, clearing any
 * details task, any earlier info dialog and the other info fields first.
 */
package com.valtevan.lullabies;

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
        AudioplayerActivity.dropDetailsTask(activity);
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        // Artist, album, year and comment are blanked so values from a previously shown item do
        // not appear.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = item.description;
        // The text is built from the fields above, so it has to follow them and come before
        // showDialog.
        AudioplayerActivity.buildInfoText(activity);
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
