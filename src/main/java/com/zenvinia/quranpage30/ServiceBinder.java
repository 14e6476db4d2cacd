/*
 * Lets a bound client reach the service object without the binder keeping the service alive.
 */
package com.zenvinia.quranpage30;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService hand to their clients: a weak reference to the service. */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
