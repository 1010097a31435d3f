/*
 * Background service that turns a load request carrying a cache filename into a loaded
 * AudioCacheMap and one local broadcast describing the outcome. onHandleIntent runs on the
 * IntentService worker thread: it builds the map at the default cache size, loads it, and picks
 * the broadcast action from how that went. onDestroy runs on the main thread and sets the shared
 * cancelled flag, which the worker checks once loading has finished.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads audio cache files from the app's private files, one request at a time in the order asked.
 * Each loaded map is registered with AudioCacheService before LOADED is broadcast. FILE_NOT_FOUND,
 * CANCELLED and ERROR report the other outcomes. Every broadcast names FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

   // Set when the service is stopped while a load runs
   private volatile boolean cancelled;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
      String action;
      try {
         AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
         audioCacheMap.load(this, filename);
         // A load that finishes after onDestroy is not registered, so a service that is stopping
         // leaves the registry untouched.
         if (cancelled) {
            action = "com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.CANCELLED";
         }
         else {
            AudioCacheService.registerCache(filename, audioCacheMap);
            action = "com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.LOADED";
         }
      }
      catch (FileNotFoundException e) {
         action = "com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      }
      catch (IOException e) {
         action = "com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.ERROR";
      }
      Intent result = new Intent(action);
      // With LocalBroadcastManager, a receiver's IntentFilter must list CATEGORY_DEFAULT to match
      // this intent.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
      result.putExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   @Override
   public void onDestroy() {
      cancelled = true;
      super.onDestroy();
   }
}
