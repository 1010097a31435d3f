/*
 * Keeps cache state per track in an access-ordered LinkedHashMap capped at maxEntries: file name,
 * pinned flag, CacheState and progress. When an entry is evicted, its file in the cache directory
 * is deleted. The setters create entries on demand through obtain, so any write can push out the
 * least recently used entry, and reads through get also refresh an entry's place. All entry access
 * is synchronized on the map instance, and merge also locks the other map. save and load pass the
 * entries through a versioned binary file in eviction order, so a reload keeps which entries go
 * first.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one audio cache file: a CacheItem per track uri, least recently used first. Past
 * maxEntries the oldest entry is dropped and its downloaded file deleted. Downloaded files live in
 * getDirectory(); the index is read and written with load and save.
 */
public class AudioCacheMap {

   // Reports deletions made by the map itself
   public interface EntryDeleteListener {
      /**
       * success is the result of File.delete; called only for files that existed, on the thread
       * that caused the eviction, while the map's lock is held.
       */
      void onEntryDeleted(String key, String path, boolean success);
   }

   /**
    * With maxEntries 0, every new entry is evicted by the put that adds it, so this map never
    * keeps an entry and getStatus always answers NONE.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   // Version of the cache file layout written by save
   private static final int FILE_VERSION = 1;

   /**
    * Told of every setStatus while the map's lock is held; null means nobody is told.
    */
   AudioCacheController.StatusListener statusListener;
   EntryDeleteListener                 deleteListener;
   private final int                   maxEntries;
   /**
    * Both the eviction order and the order that save writes come from this map's iteration order.
    */
   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(int maxEntries, EntryDeleteListener deleteListener) {
      this.maxEntries = maxEntries;
      this.deleteListener = deleteListener;
      // Access order, so the eldest entry is the least recently used one
      items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With maxEntries 2 and keys a and b added, adding c makes size 3
            // and evicts a, unless a was read since. Pinned entries are evicted like any other,
            // and their files are deleted.
            boolean evict = size() > AudioCacheMap.this.maxEntries;
            if (evict)
               deleteFile(eldest.getKey(), eldest.getValue());
            return evict;
         }
      };
   }

   // Deletes the downloaded file of an evicted entry and reports it
   private void deleteFile(String key, CacheItem item) {
      // An entry with no file name, or whose file is already gone, is dropped without a report.
      if (item.fileName != null && item.fileName.length() > 0) {
         File file = new File(getDirectory(), item.fileName);
         if (file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null)
               deleteListener.onEntryDeleted(key, file.getPath(), success);
         }
      }
   }

   // Returns the entry for the key, creating it if absent
   private CacheItem obtain(String key) {
      // Creating the entry here is what lets setters trigger an eviction; an existing entry is
      // only moved to the most recently used end.
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   /**
    * The state is stored before the listener is told, so the listener may read it back with
    * getStatus.
    */
   public synchronized void setStatus(String key, CacheItem.CacheState status) {
      obtain(key).state = status;
      if (statusListener != null)
         statusListener.onStatusChanged(key, status);
   }

   public synchronized CacheItem.CacheState getStatus(String key) {
      // An untracked key reads as NONE, and no entry is created.
      CacheItem item = items.get(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   public synchronized void setFlag(String key, boolean flag) {
      obtain(key).pinned = flag;
   }

   public synchronized void setProgress(String key, int progress) {
      obtain(key).progress = progress;
   }

   /**
    * Progress is stored before setStatus notifies, so a listener already sees the new progress;
    * the nested lock is re-entrant.
    */
   public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
      obtain(key).progress = progress;
      setStatus(key, status);
   }

   // Tracked and its downloaded file kept
   public synchronized boolean isAvailable(String key) {
      CacheItem item = items.get(key);
      return item != null && item.pinned;
   }

   /**
    * containsKey does not count as access, so unlike the getters this leaves the eviction order
    * unchanged.
    */
   public synchronized boolean isTracked(String key) {
      return items.containsKey(key);
   }

   public synchronized CacheItem getItem(String key) {
      // Untracked keys get CacheItem.empty() rather than null, and no entry is created.
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   /**
    * The path of a tracked key's file ("" when it has none). Any other argument is taken as a file
    * name in the cache directory, which is how the pages pass CacheItem.fileName.
    */
   public synchronized String getFilePath(String key) {
      String fileName = key;
      CacheItem item = items.get(key);
      if (item != null)
         fileName = item.fileName;
      // A tracked key without a file name yields "", so it never falls back to treating the key
      // itself as a name.
      if (fileName == null || fileName.length() == 0)
         return "";
      return new File(getDirectory(), fileName).getPath();
   }

   // Only the file name is kept: paths come from makeUniquePath, in the cache directory
   public synchronized void setFilePath(String key, String path) {
      // For example, ".../audio_cache/song.mp3" is stored as "song.mp3"; getFilePath joins it to
      // getDirectory again, so a path in any other directory would be read back from inside the
      // cache directory.
      obtain(key).fileName = new File(path).getName();
   }

   // Where a download of the key is written before it is complete
   public synchronized String getTempPath(String key) {
      String path = getFilePath(key);
      // Built from the path getFilePath gives, so "song.mp3" becomes
      // ".../audio_cache/song.mp3.tmp"; with no path the result is "" rather than ".tmp".
      return path.length() > 0 ? path + ".tmp" : "";
   }

   // The app-specific external files directory, or the private files directory without one
   public String getDirectory() {
      Context context = MivorioApplication.getAppContext();
      File base = context.getExternalFilesDir(null);
      if (base == null)
         base = context.getFilesDir();
      // The directory itself is not created here.
      return new File(base, "audio_cache").getPath();
   }

   // A path in the cache directory named after the uri's last segment, used by no file or other entry
   public synchronized String makeUniquePath(String key) {
      String name = Uri.parse(key).getLastPathSegment();
      if (name == null || name.length() == 0)
         name = "audio";
      // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "My
      // Song.mp3" becomes "My_Song.mp3".
      name = name.replaceAll("[^A-Za-z0-9._-]", "_");
      int dot = name.lastIndexOf('.');
      // dot > 0 means a name whose only dot comes first, such as ".mp3", stays whole as the stem
      // with no extension.
      String stem = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";
      String fileName = name;
      // Numbers are tried from 1 upward until a name is free: "My_Song.mp3", then "My_Song_1.mp3",
      // "My_Song_2.mp3" and so on.
      for (int n = 1; isNameTaken(key, fileName); n++)
         fileName = stem + "_" + n + extension;
      return new File(getDirectory(), fileName).getPath();
   }

   private boolean isNameTaken(String key, String fileName) {
      if (new File(getDirectory(), fileName).exists())
         return true;
      // The key's own entry is skipped, so a key can get back the name it already holds when that
      // file is missing.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(key))
            return true;
      }
      return false;
   }

   // Copies the other map's entries into this one. A kept file here wins over an entry without one.
   public synchronized void merge(AudioCacheMap other) {
      synchronized (other) {
         for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // An existing entry is replaced unless it is pinned and the other one is not. The
            // other map's CacheItem objects are then shared by both maps, and each put can evict
            // from this map.
            if (item == null || !item.pinned || entry.getValue().pinned)
               items.put(entry.getKey(), entry.getValue());
         }
      }
   }

   // Adds the entries of an app-private cache file written by save
   public synchronized void load(Context context, String filename) throws IOException {
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try {
         // A file of another layout is refused before any entry is read.
         if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version in " + filename);
         int count = in.readInt();
         for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            String fileName = in.readUTF();
            // save writes a missing file name as "", which is turned back into null here.
            item.fileName = fileName.length() > 0 ? fileName : null;
            item.pinned = in.readBoolean();
            try {
               item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
               throw new IOException("Unknown cache state in " + filename);
            }
            item.progress = in.readInt();
            // Entries arrive in the order save wrote them, least recently used first, so that
            // order is kept. Past maxEntries the earliest ones are evicted and their files
            // deleted, and entries read before a failure stay in the map.
            items.put(key, item);
         }
      }
      finally {
         in.close();
      }
   }

   // Writes the entries to an app-private cache file, through a temporary file
   public synchronized void save(Context context, String filename) throws IOException {
      String tempName = filename + ".tmp";
      DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
      try {
         out.writeInt(FILE_VERSION);
         out.writeInt(items.size());
         for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
         }
      }
      finally {
         out.close();
      }
      // The rename replaces the old file only after the temporary one is fully written and closed,
      // so a failure while writing leaves the previous file in place.
      if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
         throw new IOException("Unable to replace " + filename);
   }
}
