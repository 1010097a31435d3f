/*
 * A listener is given the uri along with each new CacheState. setCurrentItem takes a cache
 * filename, not a uri.
 */
package com.mivorio.dev842139.app982151;

/**
 * What a bound client of the audio cache service controls: the cache file that is current. Its
 * StatusListener hears every change of a cached track's state.
 */
public interface AudioCacheController {

   interface StatusListener {
      void onStatusChanged(String uri, CacheItem.CacheState status);
   }

   void setCurrentItem(String cacheFilename);
}
