/*
 * Plain mutable record with no logic of its own; a new item starts in state NONE, unpinned, with a
 * null file name and progress 0.
 */
package com.mivorio.dev842139.app982151;

/**
 * One track's entry in an audio cache map: its state, whether its downloaded file is kept (pinned),
 * that file's name in the cache directory and the saved playback position.
 */
public class CacheItem {

   public enum CacheState {
      NONE,
      QUEUED,
      DOWNLOADING,
      DOWNLOADED,
      READY,
      CANCELLED,
      ERROR,
      PLAYING,
      STREAMING,
      PAUSED,
      STOPPED
   }

   public CacheState state = CacheState.NONE;
   public boolean    pinned;
   public String     fileName;
   public int        progress;

   // An untracked item: state NONE, no file
   public static CacheItem empty() {
      return new CacheItem();
   }
}
