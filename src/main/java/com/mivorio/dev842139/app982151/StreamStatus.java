/*
 * Reads the status line that a SHOUTcast server serves on its 7.html page into listener counts, an
 * online flag, a bitrate and a song title. parse strips the HTML around the line, splits it into
 * seven comma-separated fields and fills a new status. Any input it cannot read yields the one
 * shared EMPTY instance.
 */
package com.mivorio.dev842139.app982151;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a live stream as its SHOUTcast server reports it on its 7.html page: online state,
 * listener counts, bitrate and the song now playing.
 */
final class StreamStatus {

    // The body of 7.html is one line inside <body>...</body>.
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // The one status that stands for "no status"; pages compare with it by reference.
    private static final StreamStatus EMPTY = new StreamStatus();

    /** Non-zero when the source is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /**
     * @return the song now playing, "" when none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * @return the shared status that means no status is known.
     */
    static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast 7.html page, whose body is
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * @param html the page, or its body alone.
     * @return the status, or empty() when the page is not a status page.
     */
    static StreamStatus parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        // When the input has a body element, only the text between the tags is read; otherwise the
        // whole input counts as the line, so a bare "12,1,40,100,9,128,Song" parses too.
        Matcher body = BODY.matcher(html);
        String text = body.find() ? body.group(1) : html;
        // The song title is last and may itself hold commas, so it takes the rest of the line.
        String[] values = text.trim().split(",", 7);
        // Fewer than six commas cannot be a status line; the example above gives seven entries,
        // the last being "Song".
        if (values.length < 7) {
            return EMPTY;
        }
        StreamStatus status = new StreamStatus();
        // Fields are read in page order, so values[1] is the online flag. One field that is not a
        // plain integer, an empty one included, returns EMPTY instead of a half-filled status.
        try {
            status.currentListeners = Integer.parseInt(values[0].trim());
            status.online = Integer.parseInt(values[1].trim());
            status.peakListeners = Integer.parseInt(values[2].trim());
            status.maxListeners = Integer.parseInt(values[3].trim());
            status.uniqueListeners = Integer.parseInt(values[4].trim());
            status.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        // The title is stored untrimmed, so a space after its comma stays; trailing spaces were
        // already removed by the trim of the whole line.
        status.songTitle = values[6];
        return status;
    }
}
