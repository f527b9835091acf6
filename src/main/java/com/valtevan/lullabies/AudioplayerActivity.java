/*
 * Shows the playlist in a RecyclerView with each track's cache status. The playlist comes from
 * AudioplayerPlaylistManager and the statuses from AudioCacheService once bound. Both arrive
 * asynchronously: playlist broadcasts refill the list, and until the service connects statuses are
 * blank and taps do nothing. A long-press starts AudioDetailsTask behind dialog 3. Its listener
 * calls detailsLoaded, which routes to a runnable or callback that fills the info fields, rebuilds
 * the text and shows dialog 2. The static helpers give those classes access to infoText,
 * detailsTask and the managed dialogs.
 */
package com.valtevan.lullabies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the lullabies in a grid, each with its cache status. A tap downloads one; a long-press
 * shows its track info.
 */
public class AudioplayerActivity extends Activity
{
    /**
     * The playlist is loaded from this file name, and saved to it after the first expansion.
     */
    private static final String PLAYLIST_FILE = "lullabies.playlist";

    private static final String PLAYLIST_ID = "lullabies";

    /**
     * Chosen with switchToFile on connection, so the statuses shown are those of this cache file.
     */
    private static final String CACHE_FILE = "lullabies.cache";

    // the track info that dialog 2 shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoFileName = "";
    boolean showingInfo;
    String lastErrorMessage;

    /**
     * Built by buildInfoText and read only when dialog 2 is created, so it must be set before
     * showDialog( 2 ).
     */
    private String infoText = "";

    /**
     * Held while a read runs; the result callbacks clear it through dropDetailsTask.
     */
    private AudioDetailsTask detailsTask;

    /**
     * Null until the service connects and again after it disconnects; every use checks it first.
     */
    private AudioCacheApi cacheApi;

    private final List<AudioItem> lullabies = new ArrayList<>();

    private final RecyclerView.Adapter<LullabyHolder> adapter = new RecyclerView.Adapter<LullabyHolder>()
    {
        @Override
        public LullabyHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return new LullabyHolder(
                LayoutInflater.from( parent.getContext() ).inflate( R.layout.lullaby_item, parent, false ) );
        }

        @Override
        public void onBindViewHolder( LullabyHolder holder, int position )
        {
            final AudioItem item = lullabies.get( position );
            holder.title.setText( item.title );
            // The status is looked up by the key urlOf makes; without a service the cell shows an
            // empty string.
            holder.status.setText( cacheApi != null ? cacheApi.getCacheItem( urlOf( item ) ).status.name() : "" );
            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // now at its position.
            holder.itemView.setOnClickListener( view -> requestDownload( item ) );
            holder.itemView.setOnLongClickListener( view -> showTrackInfo( item ) );
        }

        @Override
        public int getItemCount()
        {
            return lullabies.size();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals( action ) )
            {
                // nothing saved yet: expand the app's own lullabies and save them
                AudioplayerPlaylistManager.setCurrentPlaylist(
                    new Playlist( PLAYLIST_ID, getString( R.string.app_name ) ) );
                // Saving after expanding is asked for under PLAYLIST_FILE, the same name onCreate
                // loads from.
                startService( new Intent( AudioplayerPlaylistManager.ACTION_EXPAND, null,
                                          AudioplayerActivity.this, AudioplayerPlaylistManager.class )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.lullaby_files )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.lullaby_titles )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.lullaby_descriptions )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.lullaby_track_types )
                    .putExtra( AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true ) );
            }
            else if ( AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals( action )
                      || AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals( action ) )
            {
                // Clearing first keeps tracks from an earlier answer from doubling up when both
                // LOADED and EXPANDED arrive.
                lullabies.clear();
                lullabies.addAll( AudioplayerPlaylistManager.getCurrentPlaylist().tracks );
            }
            // This runs for every action, including cache status changes, so every cell rereads
            // its status.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder must be a ServiceBinder whose service implements AudioCacheApi; any other
            // binder fails this cast.
            cacheApi = (AudioCacheApi) ( (ServiceBinder<?>) binder ).getService();
            // The cache file is chosen before any status is read, and the refresh after it fills
            // in cells drawn while cacheApi was null.
            cacheApi.switchToFile( CACHE_FILE );
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheApi = null;
        }
    };

    static final class LullabyHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView status;

        LullabyHolder( View view )
        {
            super( view );
            title = view.findViewById( R.id.title );
            status = view.findViewById( R.id.status );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_audioplayer );

        RecyclerView list = findViewById( R.id.lullabies );
        list.setLayoutManager( new ColumnGridLayoutManager( this, 1 ) );
        list.setAdapter( adapter );

        // The filter carries CATEGORY_DEFAULT to match the category the cache services add to
        // their broadcasts. It is registered before the load starts, so no answer is missed.
        IntentFilter filter = new IntentFilter( AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED );
        filter.addAction( AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
        filter.addAction( AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
        filter.addAction( AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( receiver, filter );

        // Binding and loading run side by side; whichever finishes second, its refresh completes
        // the list.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        startService( AudioplayerPlaylistManager.createLoadIntent( this, PLAYLIST_FILE ) );
    }

    @Override
    protected void onDestroy()
    {
        // A load or expand still running is told to cancel, since no receiver will be left for its
        // answer.
        if ( AudioplayerPlaylistManager.isLoadingOrExpanding( this ) )
        {
            startService( new Intent( AudioplayerPlaylistManager.ACTION_CANCEL, null,
                                      this, AudioplayerPlaylistManager.class ) );
        }
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( receiver );
        // onServiceDisconnected is not called on unbind, so cacheApi keeps its last value.
        unbindService( cacheConnection );
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Managed dialogs are kept after creation, so this text stays fixed until removeDialog( 2
        // ) forces a rebuild.
        if ( id == 2 )
        {
            return new AlertDialog.Builder( this )
                .setTitle( R.string.track_info )
                .setMessage( infoText )
                .setPositiveButton( android.R.string.ok, null )
                .create();
        }
        // Shown while AudioDetailsTask runs; the runnables and callbacks close it.
        if ( id == 3 )
        {
            ProgressDialog progress = new ProgressDialog( this );
            progress.setMessage( getString( R.string.reading_track_info ) );
            return progress;
        }
        return super.onCreateDialog( id );
    }

    private String urlOf( AudioItem item )
    {
        // The base url plus the file name is the key for every cache call, so two items with the
        // same file name share one record.
        return getString( R.string.tracks_base_url ) + item.fileName;
    }

    private void requestDownload( AudioItem item )
    {
        // Taps before the service connects are dropped.
        if ( cacheApi != null )
        {
            cacheApi.requestDownload( urlOf( item ) );
        }
    }

    private boolean showTrackInfo( AudioItem item )
    {
        final String url = urlOf( item );
        // The path is looked up only for a cached file, so for an uncached item the task skips the
        // read and only the title and file name are shown.
        final String path = ( cacheApi != null && cacheApi.isFileCached( url ) ) ? cacheApi.getFilePath( url ) : null;

        // The progress dialog goes up before the task starts, so the result can always remove it.
        showDialog( 3 );
        detailsTask = new AudioDetailsTask( path, new AudioplayerActivityDetailsListener( this, item ) );
        detailsTask.execute();
        // Returning true consumes the long-press so that it is not also handled as a tap.
        return true;
    }

    /**
     * The item's details have arrived: its track info (dialog 2 through TrackInfoCallback), only
     * its title and file name when it is not downloaded (ShowTrackDialogRunnable), or the failure
     * toast (TrackInfoErrorRunnable) when there are none.
     */
    static void detailsLoaded( AudioplayerActivity owner, AudioItem item, AudioDetails details )
    {
        // Reached from onPostExecute on the main thread, so runOnUiThread runs these at once. Null
        // details mean the read failed.
        if ( details == null )
        {
            owner.runOnUiThread( new AudioplayerActivityTrackInfoErrorRunnable( owner ) );
        }
        else if ( details.path == null )
        {
            owner.runOnUiThread( new AudioplayerActivityShowTrackDialogRunnable( owner, item ) );
        }
        else
        {
            // A cached file with no track info still takes this branch and shows blank artist,
            // album and year.
            new AudioplayerActivityTrackInfoCallback( owner, item ).onTrackInfo( details.trackInfo );
        }
    }

    // drops the finished details task
    static void dropDetailsTask( AudioplayerActivity owner )
    {
        owner.detailsTask = null;
    }

    // builds dialog 2's text from the info fields
    static void buildInfoText( AudioplayerActivity owner )
    {
        owner.infoText = owner.getString( R.string.track_info_text, owner.infoTitle, owner.infoArtist,
                                          owner.infoAlbum, owner.infoYear, owner.infoFileName );
    }

    // drops the old dialog 2 so that it is built again with the new text
    static void removeInfoDialog( AudioplayerActivity owner )
    {
        owner.removeDialog( 2 );
    }
}
