/*
 * Reads the last 128 bytes of a file as an ID3v1 tag and pulls three fixed-width text fields out
 * of it, which read returns together. A file shorter than a tag, or one without the TAG marker,
 * gives null.
 */
package com.valtevan.lullabies;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's artist, album and year, from the ID3v1 tag at the end of its file.
 */
final class TrackInfo
{
    final String artist;

    final String album;

    final String year;

    private TrackInfo( String artist, String album, String year )
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Returns null when the file has no ID3v1 tag.
     */
    static TrackInfo read( String path ) throws IOException
    {
        try ( RandomAccessFile file = new RandomAccessFile( path, "r" ) )
        {
            if ( file.length() < 128 ) { return null; }
            final byte[] tag = new byte[128];
            file.seek( file.length() - 128 );
            file.readFully( tag );
            if ( tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G' ) { return null; }
            // In ID3v1 the artist starts at byte 33 and the album at 63, each 30 bytes long, and
            // the year at 93 in 4 bytes; the title at byte 3 is skipped.
            return new TrackInfo( field( tag, 33, 30 ), field( tag, 63, 30 ), field( tag, 93, 4 ) );
        }
    }

    // a fixed-width text field, padded with NULs or spaces
    private static String field( byte[] tag, int offset, int length )
    {
        int end = offset;
        // Stops at the first NUL or at the field's end, so a full field with no NUL is read whole;
        // trim then drops space padding.
        while ( end < offset + length && tag[end] != 0 ) { end++; }
        return new String( tag, offset, end - offset, StandardCharsets.ISO_8859_1 ).trim();
    }
}
