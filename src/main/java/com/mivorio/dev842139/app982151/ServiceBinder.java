/*
 * Wraps a service for local binding, holding it only weakly so the binder does not keep the
 * service alive.
 */
package com.mivorio.dev842139.app982151;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients: it holds the service weakly, so serviceRef.get() may
 * give null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
