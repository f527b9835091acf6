/*
 * Runs when metadata for one item arrives. After closing dialog 3 and dropping the details task,
 * it copies the file name and track type from the item, and artist, title and album from
 * trackInfo, into the activity's info fields. It then builds the text, marks it showing, removes
 * the earlier info dialog and opens dialog 2.
 */
package com.valtevan.lullabies;

/**
 * Replaces dialog 3 with dialog 2, filled from the received track info.
 */
final class Audioplayer_1604245926_b5b96eab69TrackInfoCallback implements TrackInfoListener {

	final AudioplayerActivity activity;
    final AudioItem item;

	Audioplayer_1604245926_b5b96eab69TrackInfoCallback(AudioplayerActivity activity,
										 AudioItem item) {	
        this.activity=activity;
        this.item=item;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		AudioplayerActivity.dropDetailsTask(activity);
		
		activity.infoFileName = item.fileName;
		
		// A null trackInfo opens the dialog with empty artist, title and album.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoTitle = trackInfo.year;
			activity.infoAlbum = trackInfo.album;
		}
		else {
			activity.infoArtist = "";
			activity.infoTitle = "";
			activity.infoAlbum = "";
		}
		// The year is always cleared, even when track info is present.
		activity.infoYear = "";
		// The comment field holds the item's track type on both branches.
		activity.infoComment = item.trackType;
		
		AudioplayerActivity.buildInfoText(activity);
		// Set before showDialog(2).
		activity.showingInfo = true;
		AudioplayerActivity.removeInfoDialog(activity);
		activity.showDialog(2);

	}

}
