package com.nordelio.duna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference back to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
