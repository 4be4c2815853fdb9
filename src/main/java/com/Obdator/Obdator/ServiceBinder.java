/*
 * Hands a bound local service to its clients through a weak reference, so the binder alone does
 * not keep the service reachable.
 */
package com.Obdator.Obdator;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. The connection reads the service from serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
