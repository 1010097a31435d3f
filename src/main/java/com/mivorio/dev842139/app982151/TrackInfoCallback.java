package com.mivorio.dev842139.app982151;

/**
 * Receives the tags read by AssetMetadataTask or LocalMetadataTask, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info the track's tags, or null when the source could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
