/*
 * Hands the result of one item's details download to the activity's detailsLoaded together with
 * that item, and keeps the message for two error codes in the owner's lastErrorMessage.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245902_9f6d45856fTrackDownloadListener  implements AudioDetailsTask.ItemListener {
    final AudioplayerActivity owner;
final AudioItem item;

    Audioplayer_1604245902_9f6d45856fTrackDownloadListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void onLoaded(AudioDetails audioDetails) {
        // The item given at construction goes with every result.
        AudioplayerActivity.detailsLoaded(owner, item, audioDetails);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the owner; every other code is dropped.
        if (code == -3 || code == -1) {
            owner.lastErrorMessage = message;
        }
    }
}
