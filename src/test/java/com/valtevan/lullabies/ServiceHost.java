/*
 * Creates services lazily, one per class name, and keeps them; registers binders with the shadow
 * application. runUntil repeatedly hands queued startService intents to onStartCommand, idles the
 * main looper and polls a condition. A service must be made bindable before anything binds to it,
 * and destroy ends every service created so far.
 */
package com.valtevan.lullabies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app's services under Robolectric: one instance a service class,
 * created on its first start or bind; each startService reaches its onStartCommand, and a
 * bindService gets the service's binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; insertion order fixes the order destroy runs in.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final java.util.Set<String> bound = new java.util.HashSet<>();
    /**
     * Shared across all services and pre-incremented, so start ids begin at 1 and never repeat.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Only create runs here; runUntil calls onStartCommand directly instead of through the
            // controller.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService reach the service. */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        bound.add(type.getName());
        // onBind is called once here, so every later bind gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Runs started services and the main looper until done holds; false when time runs out. */
    boolean runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; ; ) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // This also skips any action-less start of a bound class.
                if (next.getAction() == null && bound.contains(next.getComponent().getClassName())) {
                    continue;   // Robolectric lists a bindService among the started services
                }
                try {
                    Class<? extends Service> type =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(next, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling after the starts lets anything they posted to the main thread run before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep gives background threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Clearing lets a later service call build a fresh instance.
        services.clear();
    }
}
