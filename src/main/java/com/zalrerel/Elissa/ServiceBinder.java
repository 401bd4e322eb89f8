package com.zalrerel.Elissa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
