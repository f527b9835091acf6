package com.valtevan.lullabies;

/**
 * Replaces dialog 3 with dialog 2, filled from the received track info.
 */
final class Audioplayer_1604245926_b5b96eab69$17 implements TrackInfoListener {

	final Audioplayer_1604245926_b5b96eab69 activity;
    final AudioItem item;

	Audioplayer_1604245926_b5b96eab69$17(Audioplayer_1604245926_b5b96eab69 activity,
										 AudioItem item) {	
        this.activity=activity;
        this.item=item;
    }
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {

		activity.removeDialog(3);
		Audioplayer_1604245926_b5b96eab69.access$4900(activity);
		
		activity.editFileName = item.fileName;
		
		// A null trackInfo opens the dialog with empty artist, title and album.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackTitle = trackInfo.title;
			activity.trackAlbum = trackInfo.album;
		}
		else {
			activity.trackArtist = "";
			activity.trackTitle = "";
			activity.trackAlbum = "";
		}
		// Genre is always cleared, even when track info is present.
		activity.trackGenre = "";
		activity.editTrackId = item.trackId;
		
		Audioplayer_1604245926_b5b96eab69.access$4700(activity);
		// Set before showDialog(2), so the dialog opens in editing mode.
		activity.editingTrackInfo = true;
		Audioplayer_1604245926_b5b96eab69.access$5100(activity);
		activity.showDialog(2);

	}

}
