package com.valtevan.lullabies;

/**
 * Forwards download results for one item to the activity.
 */
final class ItemDownloadListener implements Downloader.DownloadListener
{
    final AudioItem item;
    final Audioplayer_1604245847_a3d4a5a3f1 activity;

    ItemDownloadListener(Audioplayer_1604245847_a3d4a5a3f1 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        Audioplayer_1604245847_a3d4a5a3f1.onDownloadResult(activity, item, downloadresult);
    }

    @Override
    public final void onFailed(String s, int i)
    {
        // Only codes -3 and -1 store the message. Other failure codes are ignored.
        if(i == -3 || i == -1)
            activity.errorMessage = s;
    }
}
