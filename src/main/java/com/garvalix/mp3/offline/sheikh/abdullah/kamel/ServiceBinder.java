package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the client takes the service itself from it.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
