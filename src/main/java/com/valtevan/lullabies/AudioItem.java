/*
 * Holds one playlist track, as AudioplayerActivity lists and caches it.
 */
package com.valtevan.lullabies;

/**
 * One track of a playlist: its title, the file name it is served and cached under, a description
 * and its track type.
 */
final class AudioItem
{
    final String title;

    /**
     * The activity appends it to the tracks base url to make the cache key.
     */
    final String fileName;

    final String description;

    final String trackType;

    AudioItem( String title, String fileName, String description, String trackType )
    {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
    }
}
