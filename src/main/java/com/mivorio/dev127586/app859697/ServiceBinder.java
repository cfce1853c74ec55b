/*
 * Generic binder whose only state is a weak reference to the service; clients read it with
 * serviceRef.get() and must handle null.
 */
package com.mivorio.dev127586.app859697;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the service reads null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
