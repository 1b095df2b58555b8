/*
 * Clients call serviceReference.get(), which returns null once the service has been
 * garbage-collected, so every caller must check for null.
 */
package com.alvario.Pac;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it holds the service without keeping it alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
