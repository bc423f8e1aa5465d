/*
 * A Binder that keeps only a weak reference to its service, so a client must expect
 * serviceRef.get() to return null.
 */
package com.mivorio.dev693312.app717373;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
