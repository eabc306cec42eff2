package com.ixlerel.dev529291.app899475;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: AudioService is created and bound
 * for real, and every intent the app starts a service with is handed to that service.
 */
final class Host {
    private static final Map<String, Service> services = new HashMap<>();

    static void bindServices(Application app) throws Exception {
        Service audio = service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Delivers each started service's intent, in order, until none is left. */
    static void run(Application app) throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }
}
