/*
 * A binder that holds only a weak reference to its service; clients call serviceRef.get(), which
 * returns null once the service has been collected.
 */
package com.alrebex.songandlyrics.bestapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process, through which they reach the service itself.
 */
public class LocalServiceBinder<T> extends Binder {

    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
