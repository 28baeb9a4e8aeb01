package net.syribex.android.bridge;

import android.os.Binder;

/**
 * Binder that OnlineService hands to clients binding in the same process; it holds the service.
 */
public class ServiceBinder extends Binder {
	public final OnlineService service;

	public ServiceBinder(OnlineService service) {
		this.service = service;
	}
}
