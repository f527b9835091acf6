/*
 * Runs playlist work one request at a time on an IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with track data from resource string arrays, and
 * saving it back to a file. The action of each incoming Intent selects a branch in onHandleIntent,
 * and each result goes out as a local broadcast carrying the file name, playlist id or status
 * name. The latest loaded or expanded playlist sits in a static field shared with callers. Every
 * step's status is written to shared preferences so other components can query it through the
 * static helpers without binding to the service. A cancel request is caught on the main thread in
 * onStartCommand and flags the loader and expander that the worker checks.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
    /**
     * Serves both as the prefix of every action string and as the shared preferences file name, so
     * changing it alters what receivers must filter on and leaves any previously stored status
     * unread.
     */
    private static final String PKG_NAME = "com.valtevan.lullabies.Audioplayer_1604245847_a3d4a5a3f1.PlaylistManager";
    
    // local broadcasts
    private static final String ACTION_PREFIX = PKG_NAME + ".";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Cancel is acted on in onStartCommand, before the intent reaches the worker queue.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Broadcasts are sent only through LocalBroadcastManager, so receivers must register with that
     * manager to get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extras use a prefix that differs from the action prefix, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.valtevan.lullabies.PlaylistManager.";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The load branch defaults this to one day when it is absent; createLoadIntent sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    //
    // extra to broadcast the status with errors and unloaded playlists
    //
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // saving and loading state
    private static final String PREFS_NAME = PKG_NAME;
    
    /**
     * Preference key that setStatus writes and readStatus reads; readStatus returns UNKNOWN when
     * it is absent.
     */
    private static final String STATUS = "STATUS";
    
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
     * can use it directly.
     */
    private LocalBroadcastManager broadcaster;
    
    //
    // the most recently loaded or expanded playlist
    //
    private static Playlist currentPlaylist;
    
    // loads and saves playlists; kept so that it can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    
    // expands the current playlist; kept so that it can be cancelled
    private volatile Playlist.PlaylistExpander expander;
    
    // set once a cancel request has been received
    private volatile boolean cancelled;
    
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread updates it;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public AudioplayerPlaylistManager()
    {
        // The string passed to the superclass names the worker thread.
        super("Audioplayer_1604245847_a3d4a5a3f1_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Get the LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance( this );
    }
    
    /**
     * Runs on the main thread for each start request before the intent is queued. Cancel is
     * handled here because the worker processes intents one by one, so a queued cancel would only
     * reach onHandleIntent after the load or expand it targets had finished.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // cancel any playlist loading or expanding if an ACTION_CANCEL intent 
        // was received
        if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            // Nothing in this class resets the flag, so any later load or expand handled by this
            // same instance is reported as cancelled.
            cancelled = true;
            
            // cancel loading and/or expanding if they are in progress
            if ( loader != null )
            {
                // The loader is cancelled by writing its state field, while the expander is
                // cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            
            if ( expander != null )
            {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which cancels whatever is still running or
            // pending.
            stopSelf();
        }
        
        // The cancel intent is still handed to the superclass and queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand( intent, flags, startId );
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is not cancelled, so a file write can run to its
        // end; a load is cancelled only if it is running or pending.
        if ( status != PlaylistStatus.SAVING )
        {
            // cancel loading if it is still in progress
            if ( loader != null )
            {
                if ( loader.isRunning() || loader.isPending() )
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        
        // cancel expanding if it is still in progress
        if ( expander != null )
        {
            if ( expander.isRunning() || expander.isPending() )
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Each branch overwrites this with the file name extra from its intent.
        String filename = "";
        
        if ( intent != null )
        {
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is stored before any file access, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus( PlaylistStatus.LOADING );
                
                // read the file name and the maximum age
                filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day.
                long maxAgeMilliSecs = 
                    intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                Playlist playlist = null;
                
                // load the playlist
                if ( ( filename != null ) && ! "".equals( filename ) )
                {
                    // Returns a playlist only for a successful load that passes the age check;
                    // every other outcome returns null, with the status left as loadPlaylist set
                    // it.
                    playlist = loadPlaylist( filename, maxAgeMilliSecs );
                }
                else
                {
                    // A null or empty name fails before a loader is created; the error broadcast
                    // carries ERROR_LOADING, and a null name is left out of it.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                // loading counts as cancelled if the service, the loader or the
                // expander was cancelled
                boolean loadCancelled = cancelled;
                
                // Three sources of cancellation are checked in order: the service flag, the
                // loader's own state, and the expander left over from an earlier expand on this
                // instance.
                if ( ! loadCancelled )
                {
                    loadCancelled =  ( loader != null ) && loader.isCancelled();
                }
                
                if ( ! loadCancelled )
                {
                    loadCancelled =  ( expander != null ) && expander.isCancelled() ;                        
                }
                
                if ( loadCancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if ( playlist != null )
                {
                    // broadcast the loaded playlist
                    AudioplayerPlaylistManager.currentPlaylist = playlist;
                    // The static playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new one.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcaster.sendBroadcast( broadcastIntent );
                }
                else // playlist not loaded
                {
                    // broadcast the unloaded playlist
                    Intent broadcastIntent = new Intent();
                    // The status name lets receivers tell the causes apart: with the default
                    // one-day limit, a file whose timestamp is two days old ends here with STALE.
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    
                    broadcaster.sendBroadcast( broadcastIntent );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                
                // A local copy keeps the source fixed even if setCurrentPlaylist replaces the
                // static field during expansion.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                
                if ( source != null )
                {
                    playlistId = source.id;
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                
                // Callers must supply all four resource ids: a missing one defaults to 0, which is
                // not a valid resource id, and getStringArray then throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                filename = intent.getStringExtra( EXTRA_FILENAME );
                Playlist playlist = null;
                // Saving after expansion needs the flag and a name that is not empty; a null name
                // passes this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpand = 
                    ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                
                // A cancel that arrived before this request ran skips expansion and reports
                // CANCELLED_EXPANDING with the source id.
                if ( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, source.id );
                    return;
                }
                else if ( source != null ) 
                {
                    final Resources res = getResources();
                    
                    if ( res != null )
                    {
                        // copy the general form values to the expanded
                        // version
                        expander = new Playlist.PlaylistExpander( source.id, source.name );
                        
                        if ( expander != null )
                        {
                            final String[] files = res.getStringArray( filesResId );
                            final String[] titles = res.getStringArray( titlesResId );
                            final String[] descriptions = res.getStringArray( descriptionsResId );
                            final String[] trackTypes = res.getStringArray( trackTypesResId );
                            
                            expander.genre = source.genre;
                            expander.artwork = source.artwork;
                            expander.description = source.description;
                            expander.sortOrder = source.sortOrder;
                            
                            // The four arrays come from the resource ids given in the intent and
                            // go to expand as parallel inputs; build produces the expanded
                            // playlist.
                            playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    } 
                } // end else currentPlaylist not null, so attempt expansion
                
                // Checked after expand returns because a cancel can arrive mid-expansion; a
                // cancelled expansion is reported even if build produced a playlist, and
                // currentPlaylist stays the source.
                if ( ( expander != null ) && expander.isCancelled() )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                }
                else { // playlist not cancelled
                    if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.playlistExpanded( playlist );
                        
                        // broadcast the expanded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the source as current before the
                        // broadcast is sent.
                        AudioplayerPlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        
                        broadcaster.sendBroadcast( broadcastIntent );
                        
                        if ( saveAfterExpand )
                        {
                            // Saving runs on this worker thread after the broadcast, so the status
                            // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist( playlist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } // end else playlist not cancelled
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                // Setting SAVING here, before savePlaylist sets it again, means onDestroy leaves
                // the loader alone from the start of this request.
                setStatus( PlaylistStatus.SAVING );
                
                // Saves whatever playlist is current, loaded or expanded; if none is set,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra( EXTRA_FILENAME );
                
                savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        } // end if ( intent != null )
    } // end onHandleIntent
    
    /**
     * Reads the value setStatus last stored, so it works from any component whether or not the
     * service is running; the stored status persists after the service stops until the next
     * setStatus. valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            cw.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        
        if ( ( prefs != null ) && prefs.contains( STATUS ) )
        {
            status = 
                PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return status;
    }

    /**
     * Keeps the field, used for broadcasts and by onDestroy, in step with the preference read by
     * the static helpers.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        
        writeStatus( STATUS, status );
    }
    
    /**
     * Builds an explicit intent aimed at this service, for the caller to pass to startService.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        // intent that starts the service
        Intent loadPlaylistIntent = new Intent( 
            ACTION_LOAD,
            null,
            context,
            AudioplayerPlaylistManager.class
            );

        // plus extras. A max age of 0 turns off the staleness check.
        loadPlaylistIntent.putExtra( EXTRA_FILENAME, filename );
        
        // A max age of 0 makes loadPlaylist skip its age test, so a playlist loaded this way is
        // never STALE.
        loadPlaylistIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        
        return loadPlaylistIntent;
    }
    
    /**
     * Rejects a null playlist or a null or empty name by falling through to ERROR_SAVING and an
     * error broadcast; success returns early after broadcasting SAVED. Only IOException is caught
     * here.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if ( ( playlist != null ) && ( filename != null ) && ! "".equals( filename ) )
        {
            // save the playlist
            setStatus( PlaylistStatus.SAVING );
            
            // Held in the field so a cancel request can reach it; onDestroy skips the loader while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist ); 
            if ( loader == null ) { return; }
            
            try
            {
                // save the playlist to a file
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                return;
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }
        
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
    
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if ( loader == null ) { return null; }
        
        try
        {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            final long nowMillis = System.currentTimeMillis();
            
            // load the playlist from a file
            loader.load( this, filename );
            
            // if a max age has been set, check to see if the playlist has expired
            if ( ( ! loader.isCancelled() ) && ( ! loader.hasError() ) ) 
            {
                // Example: now 1,000,000,000 and timestamp 900,000,000 give an age of 100,000,000
                // ms, above one day (86,400,000), so the result is STALE; a timestamp later than
                // now gives a negative age and is also STALE when the limit is positive.
                final long ageMillis = nowMillis - loader.timestamp;
                
                if ( ( maxAgeMillis > 0 ) && ( ( ageMillis < 0 ) || ( ageMillis > maxAgeMillis ) ) )
                {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }

                // The playlist is only fetched once it has passed the age test; a cancelled or
                // failed load leaves the status at LOADING and returns null.
                playlist = loader.getPlaylist( this );
                setStatus( PlaylistStatus.FRESH );   
                // AudioService gets the playlist here, before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.playlistLoaded( playlist );
            }
        } catch ( FileNotFoundException fnf ) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        
        return playlist;
    }

    /**
     * Every caller in this class passes the STATUS key. Uses commit rather than apply, so the
     * value is written before the next step continues.
     */
    private void writeStatus( String key, PlaylistStatus status )
    {
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = 
            getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        
        if ( prefs != null )
        {
            editor = prefs.edit();
            
            if ( editor != null )
            {
                editor.putString( key, status.name() );
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved( String filename )
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        
        broadcaster.sendBroadcast( broadcastIntent );
    }
    
    /**
     * Sends the current status name so receivers can tell which step failed and why; a null file
     * name or playlist id is left out of the intent.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        
        if ( filename != null )
        {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        
        if ( playlistId != null )
        {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        
        broadcaster.sendBroadcast( broadcastIntent );
    }
    
    /**
     * Returns the playlist last stored by a load, an expansion or setCurrentPlaylist; null until
     * one of these happens.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist currentPlaylist )
    {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the stored preference rather than the instance field, so it works without a reference
     * to the service.
     */
    static boolean isExpanding( ContextWrapper cw )
    {
        return readStatus( cw ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        
        return ( ( status == PlaylistStatus.LOADING ) || 
                 ( status == PlaylistStatus.EXPANDING ) 
        );
    }
    
    /**
     * SAVING and EXPANDING are the states in which the current playlist may be written to a file
     * or replaced.
     */
    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw ); 
        
        return ( ( status == PlaylistStatus.SAVING ) || 
                 ( status == PlaylistStatus.EXPANDING ) 
        );
    }
}
