/*
 * The weak reference keeps the binder from holding the service in memory, so serviceRef.get()
 * returns null once the service is collected.
 */
package turtle.soca.onlinemusic.in;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; serviceRef gives the service back.
 */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
