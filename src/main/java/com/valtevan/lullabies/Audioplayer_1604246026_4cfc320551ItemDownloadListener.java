/*
 * Holds one activity and one item, both private and final, so every AudioDetailsTask callback
 * refers to the pair fixed at construction. A loaded result goes with the item to detailsLoaded,
 * and two error codes leave their message in lastErrorMessage.
 */
package com.valtevan.lullabies;

/**
 * Routes one item's download events back to the activity that started the download.
 */
final class Audioplayer_1604246026_4cfc320551ItemDownloadListener implements AudioDetailsTask.ItemListener {

    private final AudioplayerActivity activity;

    private final AudioItem item;

    Audioplayer_1604246026_4cfc320551ItemDownloadListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.valtevan.lullabies.AudioDetailsTask.ItemListener
    public final void onLoaded(AudioDetails result) {
        // No null check is made on the result; it is passed on as received.
        AudioplayerActivity.detailsLoaded(this.activity, this.item, result);
    }

    @Override // com.valtevan.lullabies.AudioDetailsTask.ItemListener
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the activity. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
