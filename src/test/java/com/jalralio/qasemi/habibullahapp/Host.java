package com.jalralio.qasemi.habibullahapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start example: runs the services that the app starts,
 * one instance per class as Android would, each intent through onStartCommand.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Hands an intent to its service's instance (made and created on first use), as startService does. */
    @SuppressWarnings("unchecked")
    Service deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    /** Runs an intent to its end: the worker of an IntentService is idled, then the main looper. */
    Service run(Intent intent) {
        Service service = deliver(intent);
        idle(service);
        return service;
    }

    static void idle(Service service) {
        if (service instanceof IntentService) {
            try {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service intent that the app has started, and those they start, to its end. */
    void runStarted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
