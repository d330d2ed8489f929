package com.nordelio.duna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which only records binds and
 * starts: a bind gets the real AudioService's binder, and each started service runs through its
 * real service, created once and kept until it stops itself.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    ServiceHost() {
        // A new process: the support library's broadcast manager outlives Robolectric's resets.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs every service started so far, and all that those start in turn. */
    void runStartedServices() throws Exception {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }
}
