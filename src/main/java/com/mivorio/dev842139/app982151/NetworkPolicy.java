/*
 * Two static checks on current device state, read fresh on every call; nothing is cached, so
 * callers must ask again after storage or network changes.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the audio cache may download files, and when its cached files can be read. Cached files live
 * on external storage.
 */
public class NetworkPolicy {

   // Downloads need writable external storage and, where the connectivity service is there, a
   // connected network.
   public static boolean canDownload() {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
         return false;
      ConnectivityManager connectivityManager = (ConnectivityManager)
            MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing connectivity service does not block downloads; only the storage check applies
      // then.
      if (connectivityManager == null)
         return true;
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      // No active network, or one that is still connecting, means no download.
      return networkInfo != null && networkInfo.isConnected();
   }

   // Cached files can be read while external storage is mounted, even read-only
   public static boolean allowsCache() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
   }
}
