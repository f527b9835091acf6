/*
 * Passes the result of an AudioDetailsTask for one item back to the activity: loaded details go to
 * detailsLoaded, and the error message is kept only for error codes -3 and -1.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245948_c111a067d1ItemDownloadListener implements AudioDetailsTask.ItemListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1ItemDownloadListener(
            AudioplayerActivity activity,
            AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioDetails result)
    {
        AudioplayerActivity.detailsLoaded(activity, item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Any other error code is dropped and leaves lastErrorMessage unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastErrorMessage = message;
        }
    }
}
