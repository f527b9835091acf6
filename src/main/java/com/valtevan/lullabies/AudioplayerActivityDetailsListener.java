/*
 * Passes AudioDetailsTask's result for one item to AudioplayerActivity.detailsLoaded and keeps
 * error messages on the activity. AudioDetailsTask reports only type -1, so every read failure
 * stores its message before the null details arrive.
 */
package com.valtevan.lullabies;

// hands the details that AudioDetailsTask reads for one item to the activity
final class AudioplayerActivityDetailsListener
implements AudioDetailsTask.ItemListener
{
    // the activity it reports to
    final AudioplayerActivity owner;
    
    /**
     * The item the details request was made for, passed on together with the details when they
     * arrive.
     */
    final AudioItem item;
    
    AudioplayerActivityDetailsListener(final AudioplayerActivity c, final AudioItem item)
    {
        this.owner = c;
        
        this.item = item;
    }

    @Override
    public final void onLoaded( AudioDetails details )
    {
        // The details are null after a failed read; detailsLoaded then shows the error toast.
        AudioplayerActivity.detailsLoaded( owner, item, details );
    }
    
    @Override
    public final void onError( String errorMsg, int errorType )
    {
        // only error types -3 and -1 keep their message
        if ( ( errorType != -3 )
             && ( errorType  != -1 ) )
        {
            return;
        }
        
        // Overwrites any earlier message. Other error types leave the previous message in place.
        owner.lastErrorMessage = errorMsg;
    }
}
