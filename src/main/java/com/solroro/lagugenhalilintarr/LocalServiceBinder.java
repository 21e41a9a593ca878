/*
 * Gives in-process clients their service through a weak reference.
 */
package com.solroro.lagugenhalilintarr;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound in this process; clients take the service from serviceRef.
 */
public class LocalServiceBinder<T> extends Binder {
    /**
     * get() may return null once the service is collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
