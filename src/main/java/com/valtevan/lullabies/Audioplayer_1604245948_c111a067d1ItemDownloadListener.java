package com.valtevan.lullabies;

/**
 * Passes download results to the activity. Only error codes -3 and -1 store a message on it; other
 * errors are dropped.
 */
final class Audioplayer_1604245948_c111a067d1ItemDownloadListener implements DownloadTask.DownloadListener
{
    final Audioplayer_1604245948_c111a067d1 activity;
    final AudioItem item;

    Audioplayer_1604245948_c111a067d1ItemDownloadListener(
            Audioplayer_1604245948_c111a067d1 activity,
            AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        activity.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            activity.downloadError = message;
        }
    }
}
