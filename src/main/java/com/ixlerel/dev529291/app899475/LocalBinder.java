/*
 * Holds the service only through a WeakReference, so it is reached with service.get(), which gives
 * null once the service has been garbage collected.
 */
package com.ixlerel.dev529291.app899475;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service running in the same process; it gives them the service
 * itself. The reference is weak so a client holding the binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
