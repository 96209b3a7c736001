/*
 * Lets a client in the same process reach the service object itself; because the reference is
 * weak, the binder alone does not keep that object alive.
 */
package com.seltatix.indiafmradios;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. A bound client reads the
 * service through serviceRef; the reference is weak, so get() can yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
