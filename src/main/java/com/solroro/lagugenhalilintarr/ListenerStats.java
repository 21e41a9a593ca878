/*
 * Parses a Shoutcast /7.html reply into listener counts, bitrate and song title; parse fills a new
 * instance or returns the shared EMPTY one.
 */
package com.solroro.lagugenhalilintarr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listener figures of a Shoutcast stream, as its /7.html page gives them.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();
    /**
     * Non-greedy with DOTALL, so the text inside the first body tags is taken even across line
     * breaks.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /**
     * The one shared instance that stands for "no stats".
     */
    public static ListenerStats empty() {
        // Every caller gets this same object, so its fields must not be changed.
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is public and may be set to null; this still returns "".
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle", bare or inside body tags; the song title keeps its commas. Anything else gives
     * empty().
     */
    static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        // Limit 7 keeps later commas in the title: "12,1,30,100,9,128,Artist, Song" gives title
        // "Artist, Song".
        String[] fields = (body.find() ? body.group(1) : page).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
