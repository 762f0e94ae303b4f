package com.mivoro.KicauTengkekButo;

import android.os.Binder;

/**
 * Binder that a local service returns from onBind, so that a bound client in the same process
 * can reach the service object itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	/**
	 * The service is reachable this way only from the service's own process.
	 */
	public T getService()
	{
		return service;
	}
}
