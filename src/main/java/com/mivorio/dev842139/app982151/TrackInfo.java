/*
 * Holds the title, artist, album and year of a track, all read by the constructor from a
 * MediaMetadataRetriever, each as the retriever returns it for its key. When the year tag is
 * missing or empty, the year comes from the date tag instead.
 */
package com.mivorio.dev842139.app982151;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track (title, artist, album, year) that the track-info dialog shows. A tag the
 * track does not carry is null.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     * @param retriever retriever to read from.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.length() == 0) {
            // Many files carry only a date such as 20080101T000000.000Z, which starts with the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4) {
                // Only the first four characters are taken, whatever they are; a date shorter than
                // four characters leaves the year as it was read.
                year = date.substring(0, 4);
            }
        }
    }
}
