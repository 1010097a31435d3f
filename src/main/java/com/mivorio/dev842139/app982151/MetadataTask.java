package com.mivorio.dev842139.app982151;

import android.os.AsyncTask;

/**
 * Common supertype of the track-info lookups (AudioLoadCallbacks, AssetMetadataTask, LocalMetadataTask),
 * so that a page keeps whichever one is running in one field and can cancel it with cancel(true).
 * @param <Params> what execute() is given: a uri String or an AssetFileDescriptor.
 * @param <Result> what the background work hands to onPostExecute.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
