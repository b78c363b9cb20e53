package com.torvevio.libye.elynaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to its caller: creates each service once, hands it
 * every intent started for it (directly, through a PendingIntent or startForegroundService),
 * answers binds with the service's binder, lets the main looper, IntentServices and AsyncTasks
 * finish, and gives every media source a duration, as a device's media stack would.
 */
final class Host {
    static final int TRACK_DURATION = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private int startId;

    Host() {
        startProcess();
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        answerBind(new Intent("com.torvevio.libye.elynaapp.audio.action.START", null, app, AudioService.class));
        answerBind(new Intent("com.torvevio.libye.elynaapp.audio.action.PLAY", null, app, AudioService.class));
        answerBind(new Intent("com.torvevio.libye.elynaapp.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /**
     * The one instance of a service, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get());
    }

    private void answerBind(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the screen as the launcher does and lets its first load finish.
     */
    ActivityController<Audio487937> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio487937> controller = Robolectric.buildActivity(Audio487937.class, launcher).setup();
        settle();
        return controller;
    }

    /**
     * Runs until nothing is left to do: started services, the main looper, the IntentServices'
     * workers and AsyncTasks.
     */
    void settle() {
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
                if (controller == null) {
                    service(serviceClass(intent));
                    controller = services.get(intent.getComponent().getClassName());
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = workerLooper((IntentService) controller.get());
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            busy |= backgroundTasks.runAll() > 0;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * A new process starts without the statics that outlive a test here: the local broadcast
     * manager with the last test's receivers, the playlist manager's playlist and the cache maps.
     */
    private static void startProcess() {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(Audio487937_PlaylistManager.class, "loadedPlaylist");
        clearStatic(AudioCacheService.class, "cacheMaps");
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
