package com.ralvevo.umer0116;

import android.os.Binder;

/**
 * The binder a service returns from onBind; it hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
