/*
 * Takes the registered map for the file or, when none is registered, reads the file into a new
 * map. It then records KEY as downloaded to PATH and saves. A registered map is changed in place,
 * so its owner sees the entry at once. Each request runs in turn on the worker thread and ends
 * with one local broadcast that echoes the download's extras.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the current one, as a foreground
 * service: KEY gets the file PATH, is pinned and DOWNLOADED, and the file is saved. Reports SAVED
 * (with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

   private static final int NOTIFICATION_ID = 5403;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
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
      String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.KEY");
      String path = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.PATH");
      String action = "com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.ERROR";
      try {
         // The registered map if there is one, else the one in the file
         AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
         if (audioCacheMap == null) {
            // Loading into a map of defaultCacheSize evicts the entries beyond it and deletes
            // their files, with no listener told.
            audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
               // Any other read failure, such as an unknown version, skips the save and ends as
               // ERROR.
               audioCacheMap.load(this, filename);
            }
            catch (FileNotFoundException e) {
               // A missing file starts out empty
            }
         }
         // setFilePath keeps only the file name of PATH, so PATH is read back later from inside
         // the cache directory.
         audioCacheMap.setFilePath(key, path);
         audioCacheMap.setFlag(key, true);
         // A freshly loaded map has no status listener, so here this only stores the state.
         audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
         audioCacheMap.save(this, filename);
         action = "com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.SAVED";
      }
      catch (IOException e) {
         // Reported as ERROR
      }
      Intent result = new Intent(action);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.mivorio.dev842139.app982151.extra.KEY", key);
      result.putExtra("com.mivorio.dev842139.app982151.extra.PATH", path);
      // AUTOPLAY defaults to false when the request has none; both autoplay extras are passed on
      // unchanged, on ERROR as well.
      result.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY",
            intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT");
      // Null when the request carried none.
      result.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", autoplayIntent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }
}
