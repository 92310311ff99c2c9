/*
 * Wraps a service in a Binder for in-process binding; clients call serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.calrera.muraioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service; weak, so a client cannot keep a destroyed service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
