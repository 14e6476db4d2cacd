/*
 * An immutable holder for the four tags a tag task reads, handed to TrackInfoListener.
 */
package com.zenvinia.quranpage30;

/** A track's tags; a tag the track lacks is null. */
public class TrackInfo {
    public final String title, artist, album, year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
