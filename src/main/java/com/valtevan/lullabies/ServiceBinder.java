/*
 * Binding returns this object, and the client calls getService on it to reach the service's own
 * methods, typed by T.
 */
package com.valtevan.lullabies;

import android.os.Binder;

/**
 * Hands a bound client the service itself, in this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
