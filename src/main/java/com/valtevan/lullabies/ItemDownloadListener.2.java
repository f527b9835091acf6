package com.valtevan.lullabies;

/**
 * Routes one item's download events back to the activity that started the download.
 */
final class ItemDownloadListener implements DownloadCallbacks.ItemListener {

    private final Audioplayer_1604246026_4cfc320551 activity;

    private final AudioItem item;

    ItemDownloadListener(Audioplayer_1604246026_4cfc320551 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.valtevan.lullabies.DownloadCallbacks.ItemListener
    public final void onResult(DownloadResult result) {
        Audioplayer_1604246026_4cfc320551.handleDownloadResult(this.activity, this.item, result);
    }

    @Override // com.valtevan.lullabies.DownloadCallbacks.ItemListener
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message on the activity. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.downloadMessage = message;
        }
    }
}
