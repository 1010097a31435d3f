/*
 * Opens a MediaMetadataRetriever on a path or URL in the background, wraps it in a TrackInfo, and
 * always releases the retriever afterwards. A failed read yields null, which reaches the callback
 * like any other result.
 */
package com.mivorio.dev842139.app982151;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file path, or an http(s) URL read over the
 * network. Hands them to a TrackInfoCallback.
 */
final class LocalMetadataTask extends MetadataTask<String, TrackInfo> {

    final TrackInfoCallback callback;

    LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read; execute must be given at least one uri or this throws.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) only opens files; a URL needs the form that takes headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // TrackInfo reads from the retriever here, before the finally block below releases it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the source: no tags.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release() declares IOException in this code, so it needs its own catch inside
                // the finally.
                retriever.release();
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
        // info is null after a failed read, so the callback must accept null.
        callback.onTrackInfo(info);
    }
}
