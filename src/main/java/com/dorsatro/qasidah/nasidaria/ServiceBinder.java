package com.dorsatro.qasidah.nasidaria;

import android.os.Binder;

/**
 * Hands a bound client, in this process, the service it bound to.
 */
final class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
