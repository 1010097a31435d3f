/*
 * Saves the map that AudioCacheService.getCache registers for the given file name, one request
 * after another on the IntentService worker thread. It then reports the outcome in a local
 * broadcast carrying that same name.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that app-private file, one request at a
 * time, as a foreground service. Reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

   /**
    * One fixed id, so every start reuses a single notification.
    */
   private static final int NOTIFICATION_ID = 5402;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Started with startForegroundService, so every start goes foreground at once
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .build());
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
      String action = "com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.ERROR";
      // Only a registered map is written; with none, the file is left as it is and ERROR is sent.
      AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
      if (audioCacheMap != null) {
         try {
            audioCacheMap.save(this, filename);
            action = "com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.SAVED";
         }
         catch (IOException e) {
            // Reported as ERROR
         }
      }
      Intent result = new Intent(action);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
      // Sent whether or not the save succeeded, so a receiver tells the cases apart by action.
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }
}
