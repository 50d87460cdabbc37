/*
 * Holds three text fields that other code fills and reads directly.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * A file's artist, album and year, as the track info dialog shows them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
