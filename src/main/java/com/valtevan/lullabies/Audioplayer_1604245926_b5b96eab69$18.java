package com.valtevan.lullabies;

// Opens the track info dialog with empty fields.
final class Audioplayer_1604245926_b5b96eab69$18 implements Runnable
{

    final Audioplayer_1604245926_b5b96eab69 activity;
    final AudioItem item;

    Audioplayer_1604245926_b5b96eab69$18(Audioplayer_1604245926_b5b96eab69 activity, 
    		AudioItem item) {
        
    	this.activity=activity;
        this.item=item;

    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1604245926_b5b96eab69.access$4900(activity);
        Audioplayer_1604245926_b5b96eab69.access$5100(activity);
	   
	   activity.editFileName = item.fileName;
	   activity.trackArtist = "";
	   activity.trackTitle = "";
	   activity.trackAlbum = "";
	   // Every field starts empty, and only the file name and track id come from the item.
	   activity.trackGenre = "";
	   activity.editTrackId = item.trackId;

       Audioplayer_1604245926_b5b96eab69.access$4700(activity);
	   activity.editingTrackInfo = true;
       activity.showDialog(2);
	}
}
