package com.valtevan.lullabies;

final class TrackDownloadListener  implements TrackDownloader.ItemListener {
    final Audioplayer_1604245902_9f6d45856f owner;
final AudioItem item;

    TrackDownloadListener(Audioplayer_1604245902_9f6d45856f owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void onDetailsLoaded(AudioDetails audioDetails) {
        Audioplayer_1604245902_9f6d45856f.onTrackDownloaded(owner, item, audioDetails);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message on the owner; every other code is dropped.
        if (code == -3 || code == -1) {
            owner.downloadMessage = message;
        }
    }
}
