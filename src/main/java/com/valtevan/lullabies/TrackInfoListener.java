/*
 * One-method interface, so callers can pass it as a lambda.
 */
package com.valtevan.lullabies;

/**
 * Told of a track's info, or of null when its file has none.
 */
interface TrackInfoListener
{
    void onTrackInfo( TrackInfo trackInfo );
}
