package com.dralerio.tembangkenanganoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound, in-process client the service instance itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so the binder keeps no service alive. get() returns null once the service is
     * collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
