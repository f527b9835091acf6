/*
 * Called directly by AudioplayerActivity.detailsLoaded, already on the main thread, for a cached
 * file. It fills the info fields from the track info or with blanks, rebuilds the text and shows
 * dialog 2.
 */
package com.valtevan.lullabies;

// shows dialog 2 with one item's track info
final class AudioplayerActivityTrackInfoCallback
implements TrackInfoListener
{
    // the activity it reports to
    final AudioplayerActivity owner;
    
    final AudioItem item;
    
    AudioplayerActivityTrackInfoCallback(final AudioplayerActivity c, final AudioItem item)
    {
        this.owner = c;
        
        this.item = item;
    }

@Override
public final void onTrackInfo( TrackInfo trackInfo )
    {
// The progress dialog closes and the finished task is dropped before any info field is touched.
owner.removeDialog( 3 );
AudioplayerActivity.dropDetailsTask( owner );
owner.infoTitle = item.title;

// A null trackInfo blanks artist, album and year so values from an earlier item do not remain.
if ( trackInfo != null )
{
    owner.infoArtist = trackInfo.artist;
    owner.infoAlbum = trackInfo.album;
    owner.infoYear = trackInfo.year;
}
else
{
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
}
// Always cleared. Only the title and file name come from the item itself.
owner.infoComment = "";
owner.infoFileName = item.fileName;
AudioplayerActivity.buildInfoText( owner );
// All info fields are set before showingInfo is raised and showDialog( 2 ) is called.
owner.showingInfo = true;
            // Removing dialog 2 just before showing it makes the activity build it with the text
            // set above rather than reuse an older one.
            AudioplayerActivity.removeInfoDialog( owner );
owner.showDialog( 2 );
    }
}
