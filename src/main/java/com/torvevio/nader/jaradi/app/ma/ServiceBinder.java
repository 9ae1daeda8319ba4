package com.torvevio.nader.jaradi.app.ma;

import android.os.Binder;

/**
 * The binder handed to clients that bind a service in this process. It gives the service back.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return this.service;
    }
}
