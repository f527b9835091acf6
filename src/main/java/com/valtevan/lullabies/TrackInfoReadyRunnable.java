package com.valtevan.lullabies;

/**
 * Shows the track info dialog without additional track details
 */
final class TrackInfoReadyRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoReadyRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(owner);
        // removeInfoDialog runs here before the fields are filled, whereas TrackInfoCallback calls
        // it after buildInfoText.
        AudioplayerActivity.removeInfoDialog(owner);

        owner.infoTitle = item.title;
        // Only the title and description are known here; the other fields are cleared.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoFileName = item.description;
        AudioplayerActivity.buildInfoText(owner);
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
