/*
 * Reads the tags of one asset track in the background and hands the result to a TrackInfoCallback
 * when it completes. execute takes an AssetFileDescriptor. doInBackground points a
 * MediaMetadataRetriever at that slice of the package file and wraps it in a TrackInfo. In every
 * case it then releases the retriever and closes the descriptor, so the caller must not use the
 * descriptor again. A failed read gives null, which reaches the callback like any other result.
 */
package com.mivorio.dev842139.app982151;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened by the page with getAssets().openFd(), and hands them to
 * a TrackInfoCallback.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file, so the retriever is given its offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the source: no tags.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread, and only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
