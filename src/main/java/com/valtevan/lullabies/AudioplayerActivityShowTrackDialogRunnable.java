/*
 * Runs on the main thread when the item has no cached file. It closes the progress dialog and
 * shows dialog 2 with only what the item itself holds.
 */
package com.valtevan.lullabies;

// shows dialog 2 for an item that is not downloaded
final class AudioplayerActivityShowTrackDialogRunnable
implements Runnable
{
    // the activity it reports to
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivityShowTrackDialogRunnable( AudioplayerActivity c, AudioItem item )
    {
        this.owner = c;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and file name. Artist, album, year and
     * comment are cleared.
     */
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
AudioplayerActivity.dropDetailsTask( owner );
        // The old dialog 2 is removed before the text is rebuilt, so showDialog( 2 ) creates it
        // anew with this item's text.
        AudioplayerActivity.removeInfoDialog( owner );
owner.infoTitle = item.title;
owner.infoArtist = "";
owner.infoAlbum = "";
owner.infoYear = "";
owner.infoComment = "";
owner.infoFileName = item.fileName;
AudioplayerActivity.buildInfoText( owner );
owner.showingInfo = true;
        owner.showDialog( 2 );
    }
}
