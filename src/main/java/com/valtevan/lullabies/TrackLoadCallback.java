package com.valtevan.lullabies;

/**
 * Handles the download callback
 */
final class TrackLoadCallback implements AudioDetailsTask.ItemListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackLoadCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioDetails res) {
        // Passes the result to the owner together with the item this callback was made for.
        AudioplayerActivity.detailsLoaded(owner, item, res);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 keep the message in lastErrorMessage; other errors are dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorMessage = error;
        }
    }
}
