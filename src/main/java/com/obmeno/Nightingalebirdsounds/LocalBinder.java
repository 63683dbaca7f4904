package com.obmeno.Nightingalebirdsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services used within this process: clients reach the service instance through
 * serviceReference, which does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // The binder holds the service only weakly; a client must check get() for null.
        serviceReference = new WeakReference<T>(service);
    }
}
