/*
 * Keeps one current audio cache map, keyed by source URI and tied to a cache file name, and drives
 * separate worker services for it: downloads go to FileDownloader, reads of a cache file to
 * AudioCacheLoader, writes to AudioCacheSaver, and updates of another file's map to
 * AudioCacheUpdater. Requests arrive as onStartCommand actions or as AudioCacheController calls
 * from a bound client. Results come back by local broadcast to four receivers registered in
 * onCreate, which update the map and re-announce the outcome as this service's own broadcasts. A
 * static registry keyed by file name holds maps, so switching files, merging and saving reuse one
 * instance per name within the process. A counter keeps the service in the foreground while
 * downloads are pending, and when it reaches zero a save runs if a status change is newer than the
 * last confirmed save, with loads and saves in flight tracked by file name.
 */
package com.mivorio.dev842139.app982151;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions handled in onStartCommand, and as a bound
 * one whose clients call the controller methods on this instance. All state below is per instance
 * except the static cacheMaps registry, which outlives any single service instance in the process.
 */
public class AudioCacheService extends Service implements AudioCacheController {
   //
   // Bindable service for overall management of cache files
   //


   //region Creation and destruction methods

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind creates a new ServiceBinder around this instance.
      return new ServiceBinder<>(this);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when new clients bind after all of them
      // had unbound; onRebind is not overridden, so a rebind just finds the service as it stands.
      return true;
   }

   /**
    * Sets things up in an order the rest of the class depends on: broadcast manager, notification
    * channel, a current map with its status listener, then one receiver per worker service. The
    * broadcast manager comes first because every receiver registration and every broadcast helper
    * goes through it.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification channels exist only from Android O; below that the builder's channel id is
      // ignored. The id must match the one getNotificationBuilder uses, and the channel is kept
      // quiet: low importance, hidden on the lock screen, no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel notificationChannel = new NotificationChannel(
               "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         notificationChannel.setShowBadge(false);
         notificationChannel.enableLights(false);
         notificationChannel.enableVibration(false);
         notificationManager.createNotificationChannel(notificationChannel);
      }

      // Create the default cache in case one has not been set yet
      if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
         currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      // The field initializer has already built a map, so the check above replaces it only when it
      // is null or the EMPTY sentinel. Attaching broadcastStatusListener is what turns map status
      // changes into STATUS_CHANGE broadcasts and, through lastChangeTime, into pending changes;
      // without it saveIfChanged would never see the map as changed.
      currentCache.statusListener = broadcastStatusListener;

      // Create file downloaded broadcast receiver
      if (downloaderReceiver == null) {
         // Five FileDownloader result actions feed FileDownloaderReceiver. The filter also lists
         // CATEGORY_DEFAULT, which every broadcast built in this class carries; an intent matches
         // only if each of its categories is in the filter, while an intent with no category still
         // matches.
         IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADING");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.FileDownloader.broadcast.PROGRESS");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.FileDownloader.broadcast.CANCELLED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.FileDownloader.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
      }

      // Create cache map saved broadcast receiver
      if (saverReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.SAVED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.CANCELLED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            broadcastManager.registerReceiver(saverReceiver, receiverFilter);
            // An empty savingFilename means no save is in flight; startSaver compares against it
            // to skip a second save of the same file.
            savingFilename = "";
         }
      }

      // Create cache map loaded broadcast receiver
      if (loaderReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.LOADED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.CANCELLED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
            // Likewise an empty loadingFilename means no tracked load is running, so startLoader
            // accepts any non-empty name.
            loadingFilename = "";
         }
      }

      // Create cache map updater receiver
      if (updaterReceiver == null) {
         // AudioCacheUpdater is started by FileDownloaderReceiver for downloads recorded under a
         // cache file other than the current one, and its three outcomes come back here. Its SAVED
         // action has a different prefix from AudioCacheSaver's SAVED, so each receiver only sees
         // its own worker's results.
         IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.SAVED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.CANCELLED");
         receiverFilter.addAction("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
         }
      }

   }

   /**
    * Unregisters every receiver before the final save, so results still arriving from workers no
    * longer reach this instance. Because saverReceiver is already gone when saveIfChanged runs,
    * the outcome of that last save is not heard here and lastSaveTime does not advance.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         // Clearing savingFilename before saveIfChanged below keeps the final save from being
         // skipped as a duplicate of an earlier save of the same file that never reported back.
         savingFilename = "";
      }
      if (loaderReceiver != null) {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = "";
      }
      if (updaterReceiver != null) {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
      saveIfChanged();

      // The map can stay reachable through the static registry after this service is destroyed,
      // for example once startSaver has registered it; removing both listeners stops it calling
      // into the destroyed service. setCurrentFile and mergeAndDelete reattach them when a map is
      // picked up again.
      if (currentCache != null) {
         currentCache.statusListener = null;
         currentCache.deleteListener = null;
      }
      currentCache = null;
      super.onDestroy();
   }

   /**
    * One size argument shared by the field initializer, onCreate and setCurrentFile, so every map
    * this class creates starts with the same value.
    */
   static int defaultCacheSize() {
      return 1024;
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   //endregion


   //region Start command

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Dispatches on the action string; an action matching none of the branches is ignored. With
      // START_NOT_STICKY at the end, a killed process does not get the service restarted with a
      // null intent.
      String action = intent.getAction();
      // START only brings the service up, which runs onCreate and registers the receivers when the
      // service was not already running.
      if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.START")) {
         // Nothing to do for this action
      }
      else if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.SAVE_CACHE")) {
         String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
         // A missing or empty FILENAME falls back to the current file name. When both are empty
         // the name stays null or empty and startSaver ignores the request.
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;
         // With ONLY_IF_CHANGED true the save runs only while lastChangeTime is newer than
         // lastSaveTime; the default false saves regardless, still subject to startSaver skipping
         // a file already being saved.
         boolean checkChanged = intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.ONLY_IF_CHANGED", false);
         if (!checkChanged || hasPendingChanges()) {
            saveFile(filename);
         }
      }
      else if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.LOAD_CACHE")) {
         String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;
         // Same fallback as for saving; startLoader then drops an empty name and a name whose load
         // is already running.
         startLoader(filename);
      }
      else if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.SET_ITEM")) {
         // Do nothing for this action
      }
      else if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD")) {
         String uri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
         // The PendingIntent is passed on to the downloader, and the receivers fire it when a
         // completion broadcast carries AUTOPLAY true together with this extra.
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT");
         // OVERWRITE true only bypasses the cached-file check in downloadItem; it is not forwarded
         // to the downloader.
         downloadItem(uri, overwrite, autoplay, autoplayIntent);
      }
      else if (action.equals("com.mivorio.dev842139.app982151.AudioCache.action.DELETE")) {
         String uri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
         deleteItem(uri);
      }

      return START_NOT_STICKY;
   }

   //endregion


   //region Running notification

   private void startForegroundNotification(Notification notification) {
      // startForeground with the same notification id replaces the visible notification rather
      // than adding one. downloadItem pairs each increment with a decrementForeground, made at
      // once when nothing got queued or later when the download's result arrives.
      foregroundCount++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * The count is clamped at zero, so a decrement without a matching increment cannot drive it
    * negative. Example: two queued downloads give 2; the first result gives 1 and the notification
    * stays; the second gives 0, which starts a save if anything changed and removes the
    * notification through stopForeground(true).
    */
   private void decrementForeground() {
      foregroundCount--;
      if (foregroundCount <= 0) {
         foregroundCount = 0;
         saveIfChanged();
         stopForeground(true);
      }
   }

   //endregion


   //region Broadcast methods

   final void broadcastLoaded(String filename) {
      // Sent when a cache file finished loading as the current file or was merged in. Like every
      // broadcast here it goes through LocalBroadcastManager, so only receivers in this process
      // see it.
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reports a cancelled save or load for the given cache file name.
    */
   final void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no uri or message is
    * at hand; listeners cannot tell from it which request failed.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FILE", "");
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Tells listeners the uri needed no download because its file already exists at toPath.
    */
   private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Shared by the downloader and updater paths, so listeners get the same DOWNLOADED broadcast
    * whether the current map or another cache file's map recorded the download.
    */
   final void broadcastDownloaded(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Uses the same ERROR action as broadcastError but fills FILE with the uri and adds a message,
    * so listeners tell a specific failure from the generic one by the ERROR_MESSAGE extra.
    */
   final void broadcastErrorMessage(String fromUri, String error) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE", error);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FILE", fromUri);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Called from deleteListener, for deletions the map makes itself, and from deleteItem's
    * callback.
    */
   final void broadcastDeleted(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Attached to every map that becomes current. Each change first stamps lastChangeTime, which
    * together with loads and merges is what makes hasPendingChanges true, then announces the new
    * state by enum name and finally forwards it to statusListener when one is set.
    */
   private AudioCacheController.StatusListener broadcastStatusListener =
         new AudioCacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState status) {
               lastChangeTime = System.currentTimeMillis();

               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.STATUS_CHANGE");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.mivorio.dev842139.app982151.extra.STATUS", status.name());
               intent.putExtra("com.mivorio.dev842139.app982151.extra.FILE", uri);
               broadcastManager.sendBroadcast(intent);

               if (statusListener != null)
                  statusListener.onStatusChanged(uri, status);
            }
         };

   //endregion


   //region Cache initialization methods

   private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener() {
      // Handed to every AudioCacheMap this class creates or adopts. A successful deletion by the
      // map becomes a DELETED broadcast; a failed one becomes an ERROR broadcast whose message
      // names the path.
      @Override
      public final void onEntryDeleted(String key, String path, boolean success) {
         if (success)
            broadcastDeleted(key, path);
         else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
   };

   /**
    * Returns null for a null or empty name, before any map was registered, or when nothing is
    * registered under that name.
    */
   public static AudioCacheMap getCache(String filename) {
      AudioCacheMap retVal = null;
      if (filename != null && filename.length() > 0 && cacheMaps != null)
         retVal = cacheMaps.get(filename);
      return retVal;
   }

   /**
    * The registry is created on first use and is static, so a map registered by one service
    * instance is found by the next one in the same process. A null map removes the entry instead
    * of storing it, which ConcurrentHashMap would reject; a null or empty name is ignored.
    */
   public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
      if (filename != null && filename.length() > 0) {
         if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
         if (cacheMaps != null) {
            if (audioCacheMap != null) {
               cacheMaps.put(filename, audioCacheMap);
            }
            else {
               cacheMaps.remove(filename);
            }
         }
      }
   }

   /**
    * Records in private SharedPreferences that a cache file was missing, under notfound_ plus the
    * file name, for example notfound_a.cache for a.cache. apply writes asynchronously. No method
    * here clears the flag, so loadAndMerge skips that file from then on.
    */
   private static void markNotFound(Context context, String filename) {
      if (filename != null && filename.length() > 0) {
         SharedPreferences preferences =
               context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Reads the flag markNotFound writes; a null or empty name, or a name never marked, gives
    * false.
    */
   private static boolean isNotFound(Context context, String filename) {
      boolean notFound = false;
      if (filename != null && filename.length() > 0) {
         SharedPreferences preferences =
               context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null)
            notFound = preferences.getBoolean("notfound_" + filename, false);
      }
      return notFound;
   }

   //endregion


   //region AudioCache methods

   public final void setItemStatus(String key, CacheItem.CacheState status) {
      // These setters act on whichever map is current at the moment of the call, so a call made
      // just before a file switch lands in the old map.
      if (currentCache != null) {
         currentCache.setStatus(key, status);
      }
   }

   public final void setItemFlag(String key, boolean flag) {
      if (currentCache != null ) {
         currentCache.setFlag(key, flag);
      }
   }

   public final void setItemProgress(String key, int progress) {
      if (currentCache != null ) {
         currentCache.setProgress(key, progress);
      }
   }

   public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
      if (currentCache != null) {
         currentCache.setProgressStatus(key, progress, status);
      }
   }

   /**
    * Takes the part after the last '/' and looks for a backslash only when the path has no '/'.
    * Examples: /a/b/song.mp3 gives song.mp3, C:\x\y.mp3 gives y.mp3, song.mp3 comes back
    * unchanged, a trailing slash gives an empty string, and null gives an empty string.
    */
   private static String baseName(String filePath) {
      String retVal = "";
      if (filePath != null) {
         int index = filePath.lastIndexOf('/');
         if (index < 0)
            index = filePath.lastIndexOf('\\');
         if (index >= 0)
            retVal = filePath.substring(index+1);
         else
            retVal = filePath;
      }
      return retVal;
   }

   /**
    * A uri already pending returns true at once without touching the foreground count. Otherwise a
    * foreground notification is raised first and released at the end unless the uri ended up
    * pending, in which case the download's result releases it. Returns true when the file is
    * already cached or a download was queued; false for an empty uri, no current map, or when
    * NetworkPolicy forbids downloading.
    */
   public final boolean downloadItem(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      boolean retVal = false;

      // Don't do anything if item is already in our pending list
      if (isPending(uri))
         return true;

      // Create notification for download
      startForegroundNotification(getNotificationBuilder().setContentText("").build());

      // Overwrite skips the cache lookup below. An item the map reports as available but whose
      // file is gone from disk falls through to a fresh download.
      if (currentCache != null && uri != null && uri.length() > 0) {
         // See if item is in the cache
         if (!overwrite && currentCache.isAvailable(uri)) {
            // Yes, get the path
            String toPath = currentCache.getFilePath(uri);
            // A file still on disk is only marked READY and announced; no worker starts and the
            // uri is not marked pending.
            if (new File(toPath).exists()) {
               // File exists, no need to start a file download
               currentCache.setStatus(uri, CacheItem.CacheState.READY);
               broadcastAlreadyInCache(uri, toPath);
               retVal = true;
            }
         }

         // If we did not detect that the item is already in the cache, queue up a download
         if (!retVal) {
            // Only continue if we can download
            if (NetworkPolicy.canDownload()) {
               // Set item status
               currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
               // Make sure the cache directory exists
               new File(currentCache.getDirectory()).mkdirs();
               // Get a unique path for the item
               String toPath = currentCache.makeUniquePath(uri);
               // QUEUED is set before the downloader starts so listeners see it first. The unique
               // path is stored in the map, and TO_PATH below reads it back, so the downloader
               // writes exactly where the map expects the file.
               currentCache.setFilePath(uri, toPath);
               // Kick off a download request
               Intent intent = new Intent(this, FileDownloader.class);
               intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", uri);
               intent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", currentCache.getFilePath(uri));
               intent.putExtra("com.mivorio.dev842139.app982151.extra.ACCEPT_HEADER", "audio/*");
               intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", autoplay);
               // The cache file name at request time travels with the download;
               // FileDownloaderReceiver compares it with currentFilename to decide whether the
               // result belongs to the current map or must go to AudioCacheUpdater.
               intent.putExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME", currentFilename);
               intent.putExtra("com.mivorio.dev842139.app982151.extra.TIMESTAMP", System.currentTimeMillis());
               if (autoplayIntent != null)
                  intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", autoplayIntent);
               // The downloader is told not to overwrite whatever the caller passed; the caller's
               // flag only bypassed the cache check above, and the target already comes from
               // makeUniquePath.
               intent.putExtra("com.mivorio.dev842139.app982151.extra.OVERWRITE", false);
               ArrayList<String> badMimeTypes = new ArrayList<>();
               badMimeTypes.add("text/html");
               intent.putStringArrayListExtra("com.mivorio.dev842139.app982151.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
               startService(intent);
               // Add uri to our pending download list
               addPendingDownload(uri);
               // Marked pending right after the request, so a repeated downloadItem for this uri
               // returns early and the foreground release below is skipped until a result arrives.
               retVal = true;
            }
         }
      }
      // Nothing was queued, so no download result will end the foreground started above
      if (!isPending(uri))
         decrementForeground();
      return retVal;
   }

   /**
    * Plain download with no overwrite and no autoplay.
    */
   public final boolean download(String uri) {
      return downloadItem(uri, false, false, null);
   }

   /**
    * Only a QUEUED or DOWNLOADING item is cancelled; other states are left alone. No foreground is
    * raised here; the downloader's CANCELLED broadcast later clears the pending entry and releases
    * the foreground downloadItem raised.
    */
   public final void cancelDownload(final String uri) {
      if (currentCache != null && uri != null && uri.length() > 0) {
         CacheItem.CacheState status = currentCache.getStatus(uri);
         if (status == CacheItem.CacheState.QUEUED ||
             status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev842139.app982151.FileDownloader.action.CANCEL",
                                       null,
                                       getApplicationContext(),
                                       FileDownloader.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
            // Do not start a foreground notification
         }
      }
   }

   /**
    * Gated by NetworkPolicy.canDownload like downloads. Returns true as soon as the item is
    * available, before the asynchronous delete has finished and even when no path is stored; false
    * for an empty uri, no current map, a forbidding policy or an unavailable item.
    */
   public final boolean deleteItem(String uri) {
      boolean retVal = false;
      if (currentCache != null && uri != null && uri.length() > 0) {
         if (NetworkPolicy.canDownload()) {
            if (currentCache.isAvailable(uri)) {
               final String path = currentCache.getFilePath(uri);
               if (path != null && path.length() > 0) {
                  if (new File(path).exists()) {
                     // FileDeleteTask runs the delete and reports through this callback. On
                     // success the item stays tracked, its flag is cleared, its status reset to
                     // READY and DELETED is broadcast; on failure the map is left as it was and an
                     // ERROR names the path.
                     FileDeleteTask task =
                           new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                              @Override
                              public final void onResult(boolean success) {
                                 if (success) {
                                    currentCache.setFlag(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                 } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                 }
                              }
                           });
                     task.execute(path);
                  }
                  else {
                     // A file already missing from disk gets the same flag and status reset at
                     // once, without a DELETED broadcast.
                     currentCache.setFlag(uri, false);
                     currentCache.setStatus(uri, CacheItem.CacheState.READY);
                  }
               }
               retVal = true;
            }
         }
      }
      return retVal;
   }

   public final String getCacheDirectory() {
      String retVal = "";
      if (currentCache != null)
         retVal = currentCache.getDirectory();
      return retVal;
   }

   /**
    * Returns CacheItem.empty() rather than null when no map is current, so callers need no null
    * check.
    */
   public final CacheItem getItem(String key) {
      if (currentCache != null)
         return currentCache.getItem(key);
      return CacheItem.empty();
   }

   /**
    * These lookups fall back to false or an empty string when no map is current.
    */
   public final boolean isAvailable(String key) {
      boolean retVal = false;
      if (currentCache != null)
         retVal = currentCache.isAvailable(key);
      return retVal;
   }

   public final boolean isTracked(String key) {
      boolean retVal = false;
      if (currentCache != null)
         retVal = currentCache.isTracked(key);
      return retVal;
   }

   public final String getFilePath(String key) {
      String retVal = "";
      if (currentCache != null) {
         retVal = currentCache.getFilePath(key);
      }
      return retVal;
   }

   public final String getTempPath(String key) {
      String retVal = "";
      if (currentCache != null) {
         retVal = currentCache.getTempPath(key);
      }
      return retVal;
   }

   //endregion


   //region Cache file loading method

   // Requests a load of the audio cache file if it is not already loading
   final void startLoader(String filename) {
      // A load of a name already being loaded is not started twice; the loader receiver clears
      // loadingFilename when that load ends. Starting a load of the queued name also dequeues it,
      // so the saver receiver does not load it a second time.
      if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
         Intent loadCache = new Intent(this, AudioCacheLoader.class);
         loadCache.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
         loadingFilename = filename;
         startService(loadCache);
         if (filename.equals(queuedFilename))
            queuedFilename = "";
      }
   }

   //endregion


   //region Cache file load and merge method

   // Loads an audio cache file to be merged into the current cache (does not set it as current file)
   public final void loadAndMerge(String filename) {
      // Merge loads bypass loadingFilename, so they can run beside a tracked load. A file marked
      // missing, or equal to the current file, is not requested. MERGE_AND_DELETE tells the loader
      // receiver, reading the same extra from the result, to merge rather than switch files.
      if (filename.length() > 0) {
         // Only load and merge an audio cache map that exists and is not current
         if (!isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
            loadCache.putExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE", true);
            startService(loadCache);
         }
      }
   }

   /**
    * Looks up the map registered under the loaded name; with none it returns false and nothing
    * changes. Otherwise the loaded map absorbs the current map, becomes current and is registered
    * under the current name, and the loaded file is deleted, marked missing and unregistered.
    * Example: current a, merged b: b's map takes in a's entries, the registry maps a to it, b's
    * entry is removed and b's file deleted.
    */
   boolean mergeAndDelete(String filename) {
      boolean retVal = false;
      if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
         AudioCacheMap fromMap = getCache(filename);
         if (fromMap != null) {
            // Merge the current cache into the loaded cache and make it the current one
            if (fromMap != null) {
               // Listeners are attached first, as this map is about to become current and must
               // broadcast its changes.
               fromMap.deleteListener = deleteListener;
               fromMap.statusListener = broadcastStatusListener;
               // Skipped when the registered map already is the current one, which leaves nothing
               // to merge, or when there is no current map.
               if (fromMap != currentCache && currentCache != null)
                  fromMap.merge(currentCache);
               currentCache = fromMap;
               // Registering under currentFilename rather than the loaded name makes later lookups
               // and saves of the current file find the merged map.
               registerCache(currentFilename, currentCache);
            }

            // Delete the file
            final File file = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // deletion outcome is not checked; marking the name missing below keeps it from being
            // merged again either way.
            final String deletePath = file.getAbsolutePath();
            if (file.exists()) {
               FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean deleteSuccessful) {
                     // Result is ignored
                  }
               });
               task.execute(deletePath);
            }

            // Mark missing and remove from list of known audio cache maps
            markNotFound(this, filename);
            // Dropping the entry releases the old name; the merged map stays reachable under the
            // current name.
            registerCache(filename, null);
            retVal = true;
         }
      }
      return retVal;
   }

   //endregion


   //region Cache file save method

   // Starts a save of the current cache
   private void saveFile(String filename)
   {
      // Saves the current map under the given name, which may differ from currentFilename.
      startSaver(filename, currentCache);
   }

   /**
    * Skips a null or empty name, a null map, and a name already being saved. Only the file name
    * travels in the intent; the map is put into the static registry under that name before the
    * saver starts. ContextCompat calls startForegroundService on Android O and later and
    * startService before it; a service started that way has to call startForeground soon after.
    */
   private void startSaver(String filename, AudioCacheMap audioCacheMap)
   {
      if (filename != null && filename.length() > 0 && audioCacheMap != null) {
         if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCacheMap);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
            savingFilename = filename;
            // Captured when the save starts, not when it ends, for the SAVED handler to use.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
         }
      }
   }

   /**
    * Saves the current map under currentFilename when something changed since the last confirmed
    * save; with an empty currentFilename startSaver drops the request.
    */
   private void saveIfChanged()
   {
      if (hasPendingChanges()) {
         startSaver(currentFilename, currentCache);
      }
   }

   private boolean hasPendingChanges() {
      // Both times start at 0, so nothing counts as changed until a status change or load sets
      // lastChangeTime. When the SAVED broadcast arrives, lastSaveTime takes the time that save
      // started, so changes made while it ran still count.
      return lastChangeTime > lastSaveTime;
   }

   //endregion


   //region Receiver for audio caching service

   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * Each action is tested by its own if, and one intent carries one action. Results for the
       * current cache file are applied to the current map; results recorded under another file
       * still update it when it tracks the uri.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isCurrentCache = false;
         // The name comes from the extra downloadItem or cancelDownload set from currentFilename;
         // after a file switch it no longer matches and isCurrentCache stays false.
         String itemFilename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME");
         if (itemFilename != null && itemFilename.equals(currentFilename))
            isCurrentCache = true;

         if ("com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               // The current map is touched only for the current file or a uri it already tracks.
               if (isCurrentCache || currentCache.isTracked(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.TO_PATH");
                  currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                  // The pending set ignores duplicates, so a uri queued by downloadItem stays one
                  // entry. No foreground count is added here.
                  addPendingDownload(fromUri);
                  Intent downloadingIntent = new Intent();
                  downloadingIntent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.DOWNLOADING");
                  downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  downloadingIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", fromUri);
                  downloadingIntent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", toPath);
                  broadcastManager.sendBroadcast(downloadingIntent);
               }
            }
         }

         if ("com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrentCache || currentCache.isTracked(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.TO_PATH");
                  // The flag is set on download here and cleared by deleteItem, alongside the
                  // DOWNLOADED status.
                  currentCache.setFlag(fromUri, true);
                  currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                  // Autoplay fires only when the broadcast carries AUTOPLAY true and a
                  // PendingIntent; a PendingIntent cancelled by its creator is skipped.
                  if (intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false)) {
                     PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT");
                     if (autoplay != null) {
                        try {
                           autoplay.send();
                        }
                        catch (PendingIntent.CanceledException cx) {
                           // ignored
                        }
                     }
                  }
                  // wasPending is taken before removePendingDownload, which would make isPending
                  // false. A result for the current file counts as pending even if the set did not
                  // hold the uri; decrementForeground's clamp absorbs a decrement without a
                  // matching increment.
                  boolean wasPending = false;
                  if (isCurrentCache || isPending(fromUri)) {
                     wasPending = true;
                  }
                  removePendingDownload(fromUri);
                  // The pending entry is removed before DOWNLOADED goes out, so a listener
                  // checking isPending sees the download as finished.
                  broadcastDownloaded(fromUri, toPath);

                  if (wasPending)
                     decrementForeground();
               }

               // Update shared cache
               if (!isCurrentCache)
               {
                  // A download recorded under another cache file is handed to AudioCacheUpdater
                  // with all of the downloader's extras, autoplay ones included, plus KEY and
                  // PATH; its outcome then reaches AudioCacheUpdaterReceiver. This runs whether or
                  // not the current map tracks the uri.
                  final String cacheFilename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME");
                  final String fileUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
                  final String filePath = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.TO_PATH");
                  if (cacheFilename != null && !cacheFilename.isEmpty() &&
                        fileUri != null && !fileUri.isEmpty() &&
                        filePath != null && !filePath.isEmpty()) {
                     Intent updater = new Intent("com.mivorio.dev842139.app982151.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                 null,
                                                 AudioCacheService.this.getApplicationContext(),
                                                 AudioCacheUpdater.class);
                     if (intent != null)
                        updater.putExtras(intent.getExtras());
                     updater.putExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                     updater.putExtra("com.mivorio.dev842139.app982151.extra.KEY", fileUri);
                     updater.putExtra("com.mivorio.dev842139.app982151.extra.PATH", filePath);
                     ContextCompat.startForegroundService(AudioCacheService.this, updater);
                  }
               }
            }
         }

         if ("com.mivorio.dev842139.app982151.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrentCache || currentCache.isTracked(fromUri)) {
                  long progressInBytes = intent.getLongExtra("com.mivorio.dev842139.app982151.extra.PROGRESS_BYTES", 0);
                  long lengthInBytes = intent.getLongExtra("com.mivorio.dev842139.app982151.extra.TOTAL_BYTES", 0);
                  String filename = "";
                  String toPath = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.TO_PATH");
                  // The notification shows only the file name part of TO_PATH; a missing TO_PATH
                  // leaves the text empty.
                  if (toPath != null)
                     filename = baseName(toPath);
                  // setProgress takes ints, so both byte counts are cast. Example: 1048576 of
                  // 4194304 bytes fills a quarter of the bar; a missing TOTAL_BYTES gives a
                  // maximum of 0.
                  Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)lengthInBytes, (int)progressInBytes, false)
                        .build();
                  // Using the foreground notification's id updates that notification in place. The
                  // shared builder keeps this text and progress until something sets them again.
                  notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }
         }

         // Sets CANCELLED without a dedicated AudioCache broadcast; the pending entry and
         // foreground are released only when the uri counted as pending or the result belongs to
         // the current file.
         if ("com.mivorio.dev842139.app982151.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrentCache || currentCache.isTracked(fromUri)) {
                  currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                  if (isCurrentCache || isPending(fromUri)) {
                     removePendingDownload(fromUri);
                     decrementForeground();
                  }
               }
            }
         }

         // A downloader message is forwarded with the uri; without one only the generic error goes
         // out, which names no uri.
         if ("com.mivorio.dev842139.app982151.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrentCache || currentCache.isTracked(fromUri)) {
                  currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                  String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                     Intent errorIntent = new Intent();
                     errorIntent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.ERROR");
                     errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The downloader's message travels in the ERROR_MESSAGE extra, the uri in FILE.
                     errorIntent.putExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE", errorMessage);
                     errorIntent.putExtra("com.mivorio.dev842139.app982151.extra.FILE", fromUri);
                     broadcastManager.sendBroadcast(errorIntent);
                  }
                  else
                     broadcastError();
                  // Released under the same condition as for CANCELLED.
                  if (isCurrentCache || isPending(fromUri)) {
                     removePendingDownload(fromUri);
                     decrementForeground();
                  }
               }
            }
         }
      }
   }

   /**
    * Reacts only to outcomes for the save tracked by savingFilename; outcomes for other names are
    * ignored. Each handled outcome frees savingFilename and then starts a load that was queued
    * behind the save.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               lastSaveTime = savingTime;
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.mivorio.dev842139.app982151.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.mivorio.dev842139.app982151.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(savedIntent);
               savingFilename = "";
               if (queuedFilename != null && queuedFilename.length() > 0) {
                  startLoader(queuedFilename);
                  queuedFilename = "";
               }
            }
         }
         // CANCELLED and ERROR leave lastSaveTime as it was, so the changes stay pending and the
         // next saveIfChanged tries again.
         if ("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               broadcastCancelled(filename);
               savingFilename = "";
               if (queuedFilename != null && queuedFilename.length() > 0) {
                  startLoader(queuedFilename);
                  queuedFilename = "";
               }
            }
         }
         if ("com.mivorio.dev842139.app982151.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               broadcastError();
               savingFilename = "";
               if (queuedFilename != null && queuedFilename.length() > 0) {
                  startLoader(queuedFilename);
                  queuedFilename = "";
               }
            }
         }
      }
   }

   /**
    * Routes loader results by the MERGE_AND_DELETE extra: merge loads go to mergeAndDelete and are
    * not tied to loadingFilename, while normal loads act only for the file that is still current
    * or still being loaded.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
            if (filename != null && filename.length() > 0) {
               // Only merge the loaded cache into the current one and delete its file
               if (intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE", false)) {
                  // A successful merge stamps lastChangeTime so the merged map counts as unsaved
                  // and the next saveIfChanged writes it.
                  if (mergeAndDelete(filename)) {
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                  }
               }
               // Make sure the file name is still the current one
               else if (filename.equals(currentFilename)) {
                  // With merging on, if the registry now holds a different map under this name,
                  // the map made current while loading is merged into it and it becomes current;
                  // if it holds the same instance nothing is merged. A load finishing after a
                  // switch to another file is ignored here.
                  setCurrentFile(filename, true);
                  if (filename.equals(queuedFilename))
                     queuedFilename = "";
                  // Stamped after the switch so the merged result is saved; loadingFilename is
                  // cleared last.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                  loadingFilename = "";
               }
            }
         }
         if ("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename)) {
               broadcastCancelled(filename);
               loadingFilename = "";
            }
         }
         if ("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");

            // A merge and delete request does not depend on the loading filename
            if (intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE", false)) {
               // Use shared preferences to track an audio cache map that was known to be missing
               markNotFound(AudioCacheService.this, filename);
            }
            else if (filename != null && filename.equals(loadingFilename)) {
               // A missing file for the tracked load is reported as a generic error; the current
               // map is left as it was.
               broadcastError();
               loadingFilename = "";
            }
         }
         if ("com.mivorio.dev842139.app982151.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FILENAME");

            // Errors of merge and delete requests are not reported
            if (!intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.MERGE_AND_DELETE", false)) {
               // Only the tracked load reports errors, and the same check keeps a stale error from
               // clearing a newer load's name.
               if (filename != null && filename.equals(loadingFilename)) {
                  broadcastError();
                  loadingFilename = "";
               }
            }
         }
      }
   }

   /**
    * Handles outcomes of AudioCacheUpdater, which records downloads in another cache file's map;
    * the current map is not touched.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.KEY");
            if (key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.PATH");

               // Autoplay fires here for such downloads, under the same conditions as in
               // FileDownloaderReceiver.
               if (intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false)) {
                  PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT");
                  if (autoplay != null) {
                     try {
                        autoplay.send();
                     }
                     catch (PendingIntent.CanceledException cx) {
                        // ignored
                     }
                  }
               }

               boolean pending = false;
               if (isPending(key))
                  pending = true;

               // DOWNLOADED goes out either way; only a uri still counted as pending releases a
               // foreground request, after its entry is removed.
               if (pending) {
                  removePendingDownload(key);
                  broadcastDownloaded(key, path);
                  decrementForeground();
               }
               else {
                  broadcastDownloaded(key, path);
               }
            }
         }
         // A cancelled or failed update only releases the pending entry and its foreground
         // request; no broadcast is sent for it.
         if ("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.KEY");
            if (key != null && key.length() > 0) {
               if (isPending(key)) {
                  removePendingDownload(key);
                  decrementForeground();
               }
            }
         }
         if ("com.mivorio.dev842139.app982151.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.KEY");
            if (key != null && key.length() > 0) {
               if (isPending(key)) {
                  removePendingDownload(key);
                  decrementForeground();
               }
            }
         }
      }
   }

   //endregion


   //region AudioCacheController methods

   public final void setCurrentItem(String cacheFilename) {
      // Switching rules: the same name does nothing; a named current file is registered and saved,
      // then the switch runs without merging, so its entries stay with it; with no named current
      // file the switch merges the current map into a registered map for the new name, if there is
      // one; with no current map the switch just starts.
      if (cacheFilename.length() > 0) {
         if (currentCache != null) {
            // Do nothing if the file names are the same
            if (cacheFilename.equals(currentFilename)) {
               // Do nothing
            }
            // If there is a current file and it has a valid name, make sure the
            // cached audio is saved to the file before replacing it with the new cache
            else if (currentFilename != null && currentFilename.length() > 0) {

               // Store the current cache
               registerAndSaveCurrent();

               // See if we have a cache matching the new filename
               setCurrentFile(cacheFilename, false);
            }
            else {
               // See if we have a cache matching the new filename
               setCurrentFile(cacheFilename, true);
            }
         }
         else {
            setCurrentFile(cacheFilename, false);
         }
      }
   }

   // Registers the current cache and queues up a save for it
   private void registerAndSaveCurrent() {
      // Must run before setCurrentFile, which overwrites currentFilename and currentCache.
      // Registering keeps the old map findable by name, so switching back reuses it instead of
      // reloading from disk.
      registerCache(currentFilename, currentCache);
      saveFile(currentFilename);
   }

   // Sets the file name of the current cache
   private void setCurrentFile(String filename, boolean loadBeforeSettingCurrent) {
      // With no registered map a fresh one becomes current at once and a load starts; the LOADED
      // handler later adopts whatever is registered under the name. With a registered map it is
      // reused, after any requested merge of the current map into it.
      AudioCacheMap fromMap = getCache(filename);
      if (fromMap == null) {
         // Create a new cache map
         currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
         currentCache.statusListener = broadcastStatusListener;
         // Store our cache map so no more than one instance in a process gets created for the same filename
         registerCache(filename, currentCache);
         // Start a loader for the new file
         startLoader(filename);
      }
      else {
         // Listeners are reattached because onDestroy detaches them from the current map, which
         // can still sit in the registry.
         fromMap.deleteListener = deleteListener;
         fromMap.statusListener = broadcastStatusListener;
         // Merge the current cache into the registered cache
         if (loadBeforeSettingCurrent && currentCache != null && fromMap != currentCache)
            fromMap.merge(currentCache);
         currentCache = fromMap;
      }
      // Set last; the LOADED handler compares against it, so a load result is accepted only for
      // the file chosen here.
      currentFilename = filename;
   }

   //endregion


   //region AudioCache helper

   private NotificationCompat.Builder getNotificationBuilder() {
      // Built once and reused for every notification, using the channel id created in onCreate.
      // Callers change the shared builder's text and progress, so values set by one call carry
      // into the next build unless overwritten.
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
               .setContentTitle(getString(R.string.status_downloading))
               .setCategory(Notification.CATEGORY_SERVICE)
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .setTicker("")
               .setOnlyAlertOnce(true)
               .setOngoing(true)
               .setShowWhen(false);
      }
      return notificationBuilder;
   }

   /**
    * The set is created on demand and dropped again when it empties, so a null set means nothing
    * is pending.
    */
   private void addPendingDownload(String uri) {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();
      pendingDownloads.add(uri);
   }

   private void removePendingDownload(String uri) {
      if (pendingDownloads != null) {
         pendingDownloads.remove(uri);
         if (pendingDownloads.isEmpty())
            pendingDownloads = null;
      }
   }

   /**
    * False for a null uri or when no set exists.
    */
   final boolean isPending(String uri) {
      return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
   }

   //endregion


   //region Local fields

   private Set<String>                          pendingDownloads;
   /**
    * Outstanding foreground requests raised by downloadItem; never negative, since
    * decrementForeground clamps it.
    */
   private int                                  foregroundCount;
   private AudioCacheSaverReceiver              saverReceiver;
   private AudioCacheLoaderReceiver             loaderReceiver;
   private AudioCacheUpdaterReceiver            updaterReceiver;
   private FileDownloaderReceiver               downloaderReceiver;
   /**
    * Empty until setCurrentItem picks a file; saves under it are skipped while it is empty.
    */
   private String                               currentFilename = "";
   /**
    * Name of the save in flight, empty when none; null only before onCreate.
    */
   private String                               savingFilename;
   /**
    * Time in milliseconds of the latest status change, load or merge, compared with lastSaveTime.
    */
   private long                                 lastChangeTime;
   private long                                 lastSaveTime;
   /**
    * Start time of the save in flight, copied to lastSaveTime on SAVED.
    */
   private long                                 savingTime;
   /**
    * Receives each status change after it is broadcast, when set.
    */
   private StatusListener                       statusListener;
   /**
    * Package-private, unlike the other fields; assigned in onCreate and used for every local
    * broadcast and receiver registration.
    */
   LocalBroadcastManager                        broadcastManager;
   /**
    * Built when the instance is constructed, before onCreate. Field initializers run in textual
    * order and deleteListener is declared above, so the map receives a non-null listener; moving
    * this field above it would pass null.
    */
   private AudioCacheMap                        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
   /**
    * Static registry of maps by cache file name, reachable by any code in the process through
    * getCache and registerCache.
    */
   private static Map<String, AudioCacheMap>    cacheMaps;
   private NotificationCompat.Builder           notificationBuilder;
   private NotificationManager                  notificationManager;
   /**
    * Name of the tracked load, empty when none; merge loads do not set it.
    */
   private String                               loadingFilename;
   /**
    * A cache file name to load once the current save ends; startLoader and the LOADED handler
    * clear it when that name gets loaded.
    */
   private String                               queuedFilename = "";

   //endregion
}
