/*
 * Shows dialog 2 for one item without metadata. It closes dialog 3, drops the details task and
 * removes the earlier info dialog before assigning any field. It then fills the file name and
 * comment from the item, blanks the rest, builds the info text and sets showingInfo before showing
 * the dialog.
 */
package com.valtevan.lullabies;

// Opens the track info dialog with empty fields.
final class Audioplayer_1604245926_b5b96eab69ShowTrackDialogRunnable implements Runnable
{

    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1604245926_b5b96eab69ShowTrackDialogRunnable(AudioplayerActivity activity, 
    		AudioItem item) {
        
    	this.activity=activity;
        this.item=item;

    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.dropDetailsTask(activity);
        AudioplayerActivity.removeInfoDialog(activity);
	   
	   activity.infoFileName = item.fileName;
	   activity.infoArtist = "";
	   activity.infoTitle = "";
	   activity.infoAlbum = "";
	   // Every field starts empty, and only the file name and track type come from the item.
	   activity.infoYear = "";
	   activity.infoComment = item.trackType;

       AudioplayerActivity.buildInfoText(activity);
	   activity.showingInfo = true;
       activity.showDialog(2);
	}
}
