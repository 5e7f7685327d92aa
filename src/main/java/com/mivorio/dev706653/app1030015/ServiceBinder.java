package com.mivorio.dev706653.app1030015;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services to their local clients. It holds the service only weakly,
 * so a client that keeps the binder does not keep a destroyed service alive; serviceRef.get() is
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
