package com.dranelix.LaguWestlifeMP3Offline;

import android.os.Binder;

/**
 * What a service's onBind returns: a client bound in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
