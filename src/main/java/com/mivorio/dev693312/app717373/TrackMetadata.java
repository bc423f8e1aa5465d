/*
 * A mutable result holder: only the title is fixed at construction. The counters are public fields
 * that stay 0 unless the task sets them.
 */
package com.mivorio.dev693312.app717373;

/**
 * What a track info task found: a file's title and bitrate tags, or a live stream's status from
 * its Shoutcast 7.html page. empty() is one shared instance, recognised by identity.
 */
public class TrackMetadata {
    /**
     * One instance serves every empty() call; its fields are public, so a write to them is seen by
     * every holder.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;
    /**
     * The stream status: 1 when the source is connected, 0 otherwise.
     */
    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;

    public TrackMetadata(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * Never null: "" when there is no title.
     */
    public String getTitle() {
        return title;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
