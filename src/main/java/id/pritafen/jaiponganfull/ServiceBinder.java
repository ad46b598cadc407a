/*
 * Wraps a service instance so whoever gets it from onBind can cast it back and call getService, as
 * AudioCacheServiceTest's setUp does.
 */
package id.pritafen.jaiponganfull;

import android.os.Binder;

/**
 * The binder a service returns from onBind, handing the service itself to a client in the same
 * process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
