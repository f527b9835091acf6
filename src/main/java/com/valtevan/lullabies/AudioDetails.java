/*
 * Carries one background read's outcome from AudioDetailsTask to the activity; a null path means
 * the file was not cached and nothing was read.
 */
package com.valtevan.lullabies;

/**
 * What AudioDetailsTask found of an item: the path of its cached file (null when it isn't
 * downloaded) and the file's track info (null when it has none).
 */
final class AudioDetails
{
    final String path;

    final TrackInfo trackInfo;

    AudioDetails( String path, TrackInfo trackInfo )
    {
        this.path = path;
        this.trackInfo = trackInfo;
    }
}
