package com.valtevan.lullabies;

final class ShowTrackDialogRunnable implements Runnable {
    final Audioplayer_1604245902_9f6d45856f owner;
final AudioItem item;

    ShowTrackDialogRunnable(Audioplayer_1604245902_9f6d45856f owner, AudioItem item) {
        this.owner = owner;
this.item = item;    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1604245902_9f6d45856f.clearTrackState(owner);
        // Unlike TrackInfoCallback, this runs updateDisplay before the fields are filled and
        // before the ready flag is set.
        Audioplayer_1604245902_9f6d45856f.updateDisplay(owner);

        owner.trackName = item.name;

        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;

        Audioplayer_1604245902_9f6d45856f.refreshTrackViews(owner);

        owner.trackInfoReady = true;

        owner.showDialog(2);
    }
}
