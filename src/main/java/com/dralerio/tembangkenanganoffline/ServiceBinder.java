package com.dralerio.tembangkenanganoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of an in-process service; the client takes the service from serviceReference.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
