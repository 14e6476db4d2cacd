/*
 * Immutable status values parsed from a Shoutcast status page, with one shared empty instance for
 * when there are none.
 */
package com.zenvinia.quranpage30;

/** A live stream's Shoutcast status; {@link #empty()} is the one instance that stands for none. */
public class ShoutcastInfo {
    /**
     * All zeros and an empty title; empty() always returns this same object, so it can be
     * recognised by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** online is non-zero when the server has a source */
    public final int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    /**
     * Never null for the empty instance; otherwise whatever the parser captured.
     */
    private final String description;

    /** The arguments in the status page's order: current, status, peak, max, unique, bitrate, title. */
    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The stream's title as the server gives it; "" when it gives none. */
    public String getDescription() {
        return description;
    }
}
