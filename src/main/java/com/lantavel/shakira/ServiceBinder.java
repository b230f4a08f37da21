package com.lantavel.shakira;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns: it hands the bound screen the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceReference;


    public ServiceBinder(S service)
    { serviceReference = new WeakReference<S>(service); }
}
