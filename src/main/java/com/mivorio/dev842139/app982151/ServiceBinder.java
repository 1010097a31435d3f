package com.mivorio.dev842139.app982151;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a bound service hands to its clients. It holds the service weakly; a client reaches the
 * service through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
   final WeakReference<T> serviceRef;

   public ServiceBinder(T service) {
      serviceRef = new WeakReference<>(service);
   }
}
