/*
 * Each start intent that is not a cancel becomes a Download on a single-thread executor, so
 * requests run strictly in arrival order. Cancel intents are handled at once on the main thread by
 * flagging matching entries, and the worker polls that flag while copying. After a download
 * finishes, its entry is removed on the main thread, and the service stops itself with the latest
 * start id once the list is empty.
 */
package com.mivorio.dev842139.app982151;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP for the audio cache, one at a time on a worker thread. Each file is
 * written to TO_PATH plus ".tmp" and renamed when complete. Reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR by local broadcast, each echoing AUDIO_CACHE_FILENAME, FROM_URI
 * and TO_PATH. A CANCEL start stops a queued or running download of its uri.
 */
public class FileDownloader extends Service {

   // Least time between two PROGRESS broadcasts of a download, in ms
   private static final long PROGRESS_INTERVAL = 500;

   // A download request, as its start intent gives it
   private static class Download {
      final String            uri;
      final String            toPath;
      final String            acceptHeader;
      final String            cacheFilename;
      final boolean           autoplay;
      final PendingIntent     autoplayIntent;
      final boolean           overwrite;
      final long              timestamp;
      final ArrayList<String> unacceptableMimeTypes;
      /**
       * Set on the main thread and polled by the worker between reads, so volatile makes the
       * change visible to the worker without locking.
       */
      volatile boolean        cancelled;

      Download(Intent intent) {
         uri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
         toPath = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.TO_PATH");
         acceptHeader = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ACCEPT_HEADER");
         cacheFilename = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME");
         autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
         autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT");
         overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app982151.extra.OVERWRITE", false);
         // Defaults to 0 when absent, so a request without a timestamp is matched by any cancel
         // for its uri that carries a non-negative timestamp.
         timestamp = intent.getLongExtra("com.mivorio.dev842139.app982151.extra.TIMESTAMP", 0);
         unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev842139.app982151.extra.UNACCEPTABLE_MIME_TYPES");
      }
   }

   /**
    * Holds each request from its start until its worker run ends. Entries are added and removed
    * only on the main thread, where the cancel and onDestroy loops also iterate it.
    */
   private final List<Download> downloads = new CopyOnWriteArrayList<>();
   private final Handler        mainHandler = new Handler(Looper.getMainLooper());
   private ExecutorService      worker;
   /**
    * Start id of the most recent start intent, passed to stopSelf when the last entry leaves the
    * list.
    */
   private int                  lastStartId;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // With one thread, downloads never overlap; later requests wait in the executor's queue.
      worker = Executors.newSingleThreadExecutor();
   }

   @Override
   public void onDestroy() {
      // Flags every open request, so a running copy stops at its next read and queued ones report
      // CANCELLED. shutdown still lets already submitted tasks run to that point.
      for (Download download : downloads)
         download.cancelled = true;
      worker.shutdown();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      lastStartId = startId;
      if ("com.mivorio.dev842139.app982151.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         // Handled here rather than on the worker, so that it reaches a running download. Downloads
         // requested after the cancel are kept.
         String uri = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.FROM_URI");
         // Example: a cancel stamped 100 flags a request stamped 90 but not one stamped 120.
         // Without a timestamp it defaults to Long.MAX_VALUE and flags every request for the uri.
         long timestamp = intent.getLongExtra("com.mivorio.dev842139.app982151.extra.TIMESTAMP", Long.MAX_VALUE);
         for (Download download : downloads) {
            if (TextUtils.equals(download.uri, uri) && download.timestamp <= timestamp)
               download.cancelled = true;
         }
         // A cancel that finds no requests stops the service here, since no worker completion is
         // pending that would do it.
         if (downloads.isEmpty())
            stopSelf(startId);
      }
      else {
         final Download download = new Download(intent);
         downloads.add(download);
         worker.execute(new Runnable() {
            @Override
            public void run() {
               // IOExceptions are caught inside download, so they do not skip the removal posted
               // below.
               download(download);
               mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     // On the main thread, like onStartCommand, so no new request slips in between
                     downloads.remove(download);
                     if (downloads.isEmpty())
                        stopSelf(lastStartId);
                  }
               });
            }
         });
      }
      // NOT_STICKY keeps the system from restarting the service with a null intent after a kill,
      // which onStartCommand relies on since it calls intent.getAction() directly.
      return START_NOT_STICKY;
   }

   // Runs on the worker thread
   private void download(Download download) {
      // A request cancelled while still queued never opens a connection; it only reports
      // CANCELLED.
      if (download.cancelled) {
         broadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.CANCELLED");
         return;
      }
      broadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADING");
      File toFile = new File(download.toPath);
      // Without overwrite, an existing target counts as done. DOWNLOADED follows DOWNLOADING
      // without any network access.
      if (!download.overwrite && toFile.exists()) {
         sendDownloaded(download);
         return;
      }
      // Writing to a side file keeps partial data from ever appearing at toPath; only a complete
      // file is renamed into place.
      File tempFile = new File(download.toPath + ".tmp");
      HttpURLConnection connection = null;
      try {
         // A malformed uri throws MalformedURLException, an IOException, so it also ends in an
         // ERROR broadcast.
         connection = (HttpURLConnection) new URL(download.uri).openConnection();
         if (download.acceptHeader != null)
            connection.setRequestProperty("Accept", download.acceptHeader);
         // getResponseCode sends the request. Any status outside 200–299, such as 404, becomes an
         // IOException and therefore an ERROR broadcast.
         int responseCode = connection.getResponseCode();
         if (responseCode < 200 || responseCode >= 300)
            throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
         // An unacceptable type is usually an error or landing page in place of the file
         String contentType = connection.getContentType();
         if (contentType != null && download.unacceptableMimeTypes != null) {
            // Example: "Text/HTML; charset=UTF-8" becomes "text/html", the bare lower-case type
            // the list is matched against.
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (download.unacceptableMimeTypes.contains(mimeType))
               throw new IOException("Unacceptable content type " + mimeType);
         }
         // getContentLength is -1 when the server sends no length, and that -1 is what PROGRESS
         // carries as TOTAL_BYTES.
         long totalBytes = connection.getContentLength();
         long progressBytes = 0;
         long lastProgressTime = 0;
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(tempFile);
         try {
            byte[] buffer = new byte[8192];
            int count;
            // Cancellation is checked before each read, so it takes effect after at most one more
            // buffer of up to 8192 bytes has been written.
            while (!download.cancelled && (count = in.read(buffer)) != -1) {
               out.write(buffer, 0, count);
               progressBytes += count;
               long now = System.currentTimeMillis();
               // A lastProgressTime of 0 means nothing has been reported yet, so the first chunk
               // always reports; after that, at most one report per 500 ms. Example: of chunks at
               // 0, 200 and 600 ms, the one at 200 ms is skipped.
               if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL) {
                  lastProgressTime = now;
                  Intent progress = newBroadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.PROGRESS");
                  progress.putExtra("com.mivorio.dev842139.app982151.extra.PROGRESS_BYTES", progressBytes);
                  progress.putExtra("com.mivorio.dev842139.app982151.extra.TOTAL_BYTES", totalBytes);
                  LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
               }
            }
         }
         finally {
            out.close();
            in.close();
         }
         // A cancel during the copy leaves a partial temp file, which is deleted rather than
         // renamed.
         if (download.cancelled) {
            tempFile.delete();
            broadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.CANCELLED");
         }
         else if (tempFile.renameTo(toFile)) {
            sendDownloaded(download);
         }
         else {
            // A failed rename is reported like a network failure, through the catch below.
            throw new IOException("Unable to rename " + tempFile + " to " + toFile);
         }
      }
      catch (IOException e) {
         // Every failure, from connecting to renaming, removes the temp file. ERROR_MESSAGE
         // carries the exception's class name and message.
         tempFile.delete();
         Intent error = newBroadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.ERROR");
         error.putExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE", e.toString());
         LocalBroadcastManager.getInstance(this).sendBroadcast(error);
      }
      finally {
         // Runs on every path once a connection exists, including cancel and error.
         if (connection != null)
            connection.disconnect();
      }
   }

   /**
    * Only DOWNLOADED also carries the request's autoplay flag and, when one was given, its
    * autoplay PendingIntent.
    */
   private void sendDownloaded(Download download) {
      Intent downloaded = newBroadcast(download, "com.mivorio.dev842139.app982151.FileDownloader.broadcast.DOWNLOADED");
      downloaded.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", download.autoplay);
      if (download.autoplayIntent != null)
         downloaded.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", download.autoplayIntent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
   }

   private void broadcast(Download download, String action) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(download, action));
   }

   // Every broadcast names the request's cache file, uri and path
   private Intent newBroadcast(Download download, String action) {
      Intent intent = new Intent(action);
      // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list that
      // category to match it.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.AUDIO_CACHE_FILENAME", download.cacheFilename);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", download.uri);
      intent.putExtra("com.mivorio.dev842139.app982151.extra.TO_PATH", download.toPath);
      return intent;
   }
}
