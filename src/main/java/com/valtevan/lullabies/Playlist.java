/*
 * A Playlist holds an id and name fixed at construction, mutable general values and a track list.
 * PlaylistExpander creates a Playlist and appends one AudioItem per array index; its build()
 * copies the expander's general fields onto it. PlaylistLoader writes a timestamp, the general
 * values, a track count and four strings per track, and its load reads the same order back into a
 * new Playlist. Both helpers keep a volatile state that their loops check between tracks, so
 * another thread setting CANCELLED stops them.
 */
package com.valtevan.lullabies;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its general values and its tracks. Unexpanded it has no tracks; PlaylistExpander
 * builds the expanded form and PlaylistLoader saves and loads it.
 */
final class Playlist
{
    final String id;

    final String name;

    String genre;

    String artwork;

    String description;

    int sortOrder;

    /**
     * Final, so the list is added to rather than replaced.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only id and name are set; genre, artwork and description stay null and sortOrder 0 until
     * assigned.
     */
    Playlist( String id, String name )
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist to an app-private file, together with the time of the save, and loads it
     * back. Setting state to CANCELLED stops a load under way.
     */
    static final class PlaylistLoader
    {
        enum State { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by a running load.
         */
        volatile State state = State.PENDING;

        // when the loaded file was saved, in milliseconds since the epoch
        long timestamp;

        /**
         * Null after the no-argument constructor until a load finishes; save needs it set.
         */
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader( Playlist playlist )
        {
            this.playlist = playlist;
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        boolean hasError()
        {
            return state == State.ERROR;
        }

        /**
         * Returns the playlist given at construction or the one the last finished load built; a
         * cancelled or failed load leaves the earlier value.
         */
        Playlist getPlaylist( Context context )
        {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when the file isn't there.
         */
        void load( Context context, String filename ) throws IOException
        {
            // A loader already cancelled doesn't open the file and keeps its CANCELLED state.
            if ( isCancelled() ) { return; }
            state = State.RUNNING;

            try ( DataInputStream in =
                      new DataInputStream( new BufferedInputStream( context.openFileInput( filename ) ) ) )
            {
                // The read order must match save exactly: timestamp, id, name, genre, artwork,
                // description, sortOrder, track count, then four strings per track.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the name, as save wrote them.
                final Playlist loaded = new Playlist( readString( in ), readString( in ) );
                loaded.genre = readString( in );
                loaded.artwork = readString( in );
                loaded.description = readString( in );
                loaded.sortOrder = in.readInt();

                // A zero or negative count gives a playlist with no tracks.
                for ( int count = in.readInt(); count > 0; count-- )
                {
                    // A cancel between tracks returns without assigning playlist, so the partly
                    // read one is dropped and state stays CANCELLED; the stream still closes.
                    if ( isCancelled() ) { return; }
                    // The four strings are read in the order save wrote them: title, fileName,
                    // description, trackType.
                    loaded.tracks.add( new AudioItem(
                        readString( in ), readString( in ), readString( in ), readString( in ) ) );
                }

                // playlist is replaced only after the whole file has been read.
                playlist = loaded;
                state = State.FINISHED;
            }
            catch ( IOException ioe )
            {
                // If the state is already CANCELLED when a read fails, it stays CANCELLED rather
                // than ERROR; the exception is rethrown either way.
                if ( ! isCancelled() ) { state = State.ERROR; }
                throw ioe;
            }
        }

        void save( Context context, String filename ) throws IOException
        {
            // save doesn't check for cancellation; it runs to the end or throws.
            state = State.RUNNING;

            try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream(
                      context.openFileOutput( filename, Context.MODE_PRIVATE ) ) ) )
            {
                // The save time, which load reads back into timestamp.
                out.writeLong( System.currentTimeMillis() );
                writeString( out, playlist.id );
                writeString( out, playlist.name );
                writeString( out, playlist.genre );
                writeString( out, playlist.artwork );
                writeString( out, playlist.description );
                out.writeInt( playlist.sortOrder );
                // The count precedes the tracks so load knows how many to read.
                out.writeInt( playlist.tracks.size() );

                for ( AudioItem track : playlist.tracks )
                {
                    writeString( out, track.title );
                    writeString( out, track.fileName );
                    writeString( out, track.description );
                    writeString( out, track.trackType );
                }

                state = State.FINISHED;
            }
            catch ( IOException ioe )
            {
                state = State.ERROR;
                throw ioe;
            }
        }

        /**
         * A leading boolean marks null, so null strings survive a round trip. For example, null is
         * written as false alone, and "a" as true followed by the UTF form of "a".
         */
        private static String readString( DataInputStream in ) throws IOException
        {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString( DataOutputStream out, String value ) throws IOException
        {
            // writeUTF takes at most 65535 encoded bytes; a longer string throws
            // UTFDataFormatException, an IOException that makes save set ERROR.
            out.writeBoolean( value != null );
            if ( value != null ) { out.writeUTF( value ); }
        }
    }

    /**
     * Builds the expanded playlist: the general values it is given and one AudioItem a track from
     * four parallel arrays. cancel() stops it.
     */
    static final class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so cancel() from another thread is seen by a running expand.
         */
        private volatile State state = State.PENDING;

        /**
         * Created with the id and name at construction; expand adds to its tracks and build fills
         * the rest.
         */
        private final Playlist playlist;

        /**
         * This field and the next two, with sortOrder, are copied onto the playlist only by
         * build().
         */
        String genre;

        String artwork;

        String description;

        int sortOrder;

        PlaylistExpander( String id, String name )
        {
            playlist = new Playlist( id, name );
        }

        /**
         * files sets the track count, and the other three arrays must be at least as long. For
         * example, 3 files and 2 titles add two tracks, then throw ArrayIndexOutOfBoundsException
         * at index 2, leaving the state RUNNING.
         */
        PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
        {
            // Returns this in every case, so calls can chain as expand(...).build().
            if ( isCancelled() ) { return this; }
            state = State.RUNNING;

            for ( int i = 0; i < files.length; i++ )
            {
                // A cancel part way keeps the tracks added so far.
                if ( isCancelled() ) { return this; }
                playlist.tracks.add( new AudioItem( titles[i], files[i], descriptions[i], trackTypes[i] ) );
            }

            // A cancel after the last track keeps CANCELLED instead of FINISHED.
            if ( ! isCancelled() ) { state = State.FINISHED; }
            return this;
        }

        /**
         * build doesn't check the state, so after a cancel it returns the partly filled playlist.
         * Each call overwrites genre, artwork, description and sortOrder with the expander's
         * current values.
         */
        Playlist build()
        {
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.sortOrder = sortOrder;
            return playlist;
        }

        /**
         * Only sets the state; a running expand sees it at its next track.
         */
        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
