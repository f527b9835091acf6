/*
 * Keeps the most recent playlist, loaded or expanded, in a static field; each call replaces the
 * one before it.
 */
package com.valtevan.lullabies;

/**
 * Told by AudioplayerPlaylistManager of each playlist it loads or expands; keeps the playlist it is
 * given.
 */
final class AudioService
{
    private static Playlist playlist;

    private AudioService()
    {
    }

    static void playlistLoaded( Playlist loaded )
    {
        playlist = loaded;
    }

    static void playlistExpanded( Playlist expanded )
    {
        playlist = expanded;
    }
}
