/*
 * Lets a bound client in the same process reach its service: the client casts the IBinder it
 * receives to this class and calls serviceRef.get(), which returns null once the service has been
 * collected.
 */
package com.ixlerel.dev14624.app612707;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
