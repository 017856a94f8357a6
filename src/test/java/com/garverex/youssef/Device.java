/*
 * Keeps one instance per service class in a static map tied to the current Robolectric
 * application, so the tests, AppStart and the activity all reach the same services. pump drains
 * the main looper and feeds each started intent to its service in order. await repeats pump until
 * a condition holds or 10 s pass. launch registers both services before building the activity, so
 * its bindService calls find a binder.
 */
package com.garverex.youssef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part that Robolectric lacks: it runs no started service and binds with a null
 * binder, so each service is built once, its binder registered for bindService, and each started
 * intent handed to that instance's onStartCommand. Used by the start (AppStart) and the tests.
 */
final class Device {
    /**
     * Cleared whenever a new application appears, since old instances belong to the previous one.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application app;
    /**
     * Never reset, so each onStartCommand in the process gets a distinct, growing id.
     */
    private static int startId;
    static ActivityController<Audio150265> controller;

    /** Mounts external storage and gives every media source 3 s of audio; once per application. */
    static void setUp() {
        Application current = RuntimeEnvironment.getApplication();
        // Compared by reference: a fresh application resets the map, storage state and media info
        // once.
        if (current != app) {
            app = current;
            services.clear();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Every source reports a 3000 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    static <T extends Service> T service(Class<T> type) {
        setUp();
        Service service = services.get(type);
        if (service == null) {
            // create runs onCreate once; nothing here ever destroys the service.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            ComponentName name = new ComponentName(app, type);
            // The activity binds AudioService with several actions, the cache service with START.
            if (type == AudioService.class) {
                // Registered for the component, so a bind with any intent to AudioService gets
                // this binder.
                shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
            } else if (type == AudioCacheService.class) {
                Intent bind = new Intent("com.example.audioapp.AudioCache.action.START", null, app, type);
                // Registered for this one START intent only.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
            }
        }
        return type.cast(service);
    }

    static void pump() {
        setUp();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs until none are left, so intents that a service starts while handling one are
        // delivered too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // Started intents must be explicit, because the class is read from the component
                // name.
                Class<?> type = Class.forName(started.getComponent().getClassName());
                service(type.asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each start lets main-thread work posted by onStartCommand run before
            // the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean await(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 s, pumping each time so results posted to the main thread
        // are delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One final check after the deadline, so a condition met during the last sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** Starts the app as the launcher does: the manifest's MAIN intent for this package. */
    static Audio150265 launch() {
        // Registered first, so the binds the activity makes during setup find their binders.
        service(AudioService.class);
        service(AudioCacheService.class);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio150265.class, main).setup();
        // Delivers the services that the activity started during setup.
        pump();
        return controller.get();
    }
}
