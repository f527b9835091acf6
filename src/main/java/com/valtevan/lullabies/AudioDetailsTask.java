/*
 * Runs TrackInfo.read on the AsyncTask worker thread for a cached file and hands the result to an
 * ItemListener on the main thread. Only an IOException leads to the error path; a null path skips
 * the read.
 */
package com.valtevan.lullabies;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the details of an item's cached file off the main thread. On the main thread the listener
 * is given them; when the file can't be read it is first told the error (type -1) and then given
 * null.
 */
final class AudioDetailsTask extends AsyncTask<Void, Void, AudioDetails>
{
    interface ItemListener
    {
        void onLoaded( AudioDetails details );

        void onError( String errorMsg, int errorType );
    }

    // null when the item is not downloaded
    private final String path;

    private final ItemListener listener;

    private String errorMessage;

    AudioDetailsTask( String path, ItemListener listener )
    {
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected AudioDetails doInBackground( Void... unused )
    {
        try
        {
            // With a null path no file is read, and the details carry a null path and null track
            // info, which detailsLoaded treats as not downloaded.
            return new AudioDetails( path, path != null ? TrackInfo.read( path ) : null );
        }
        catch ( IOException ioe )
        {
            errorMessage = ioe.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute( AudioDetails details )
    {
        // A null result comes only from the catch, so errorMessage is always set when onError
        // runs. onLoaded is still called with null so the listener can close its progress dialog.
        if ( details == null )
        {
            listener.onError( errorMessage, -1 );
        }
        listener.onLoaded( details );
    }
}
