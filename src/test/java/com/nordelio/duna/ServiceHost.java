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
        // A new process: these registries outlive Robolectric's resets.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent()));
        Intent cache = new Intent("com.nordelio.duna.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            service(AudioCacheService.class).onBind(cache));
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

    /**
     * Runs every service started so far, and all that those start in turn. As on Android, each
     * start reaches its service on the main thread before the services' own threads do the work.
     */
    void runStartedServices() throws Exception {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Map<Class<?>, Service> started = new HashMap<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!started.containsKey(type)) {
                    started.put(type, service(type));
                }
                started.get(type).onStartCommand(intent, 0, ++startId);
            }
            if (started.isEmpty()) {
                return;
            }
            for (Service service : started.values()) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
