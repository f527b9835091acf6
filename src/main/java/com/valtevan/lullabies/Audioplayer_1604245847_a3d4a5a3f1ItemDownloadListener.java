/*
 * Ties one AudioItem to an AudioDetailsTask, so a loaded result reaches the activity's
 * detailsLoaded together with that item, while an error may leave its message in lastErrorMessage.
 */
package com.valtevan.lullabies;

/**
 * Forwards download results for one item to the activity.
 */
final class Audioplayer_1604245847_a3d4a5a3f1ItemDownloadListener implements AudioDetailsTask.ItemListener
{
    final AudioItem item;
    final AudioplayerActivity activity;

    Audioplayer_1604245847_a3d4a5a3f1ItemDownloadListener(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioDetails downloadresult)
    {
        // No check is made here; a null result is passed on as received.
        AudioplayerActivity.detailsLoaded(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Other failure codes are ignored.
        if(i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }
}
