/*
 * Deletes each given path on the AsyncTask background thread, then hands one combined result to
 * the optional callback on the UI thread.
 */
package com.mivorio.dev842139.app982151;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the UI thread whether all of them are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

   public interface DeleteCallback {
      void onResult(boolean success);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean success = true;
      for (String path : paths) {
         File file = new File(path);
         // A path that does not exist counts as deleted. Only an existing file that fails to
         // delete makes the result false, and the loop still tries the rest.
         if (file.exists() && !file.delete())
            success = false;
      }
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success) {
      if (callback != null)
         callback.onResult(success);
   }
}
