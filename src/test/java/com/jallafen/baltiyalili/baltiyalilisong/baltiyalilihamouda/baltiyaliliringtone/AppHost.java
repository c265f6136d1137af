package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's part that Android does and Robolectric leaves to the caller: starts the activity,
 * hands bound services' real binders to their connections, hands started intents to one live
 * instance per service class, and idles until the app is quiet. No app logic. The newest host
 * serves the binds.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio440432> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /**
     * Static so that the shadow, which Robolectric creates, can reach the newest host; each
     * constructor overwrites it.
     */
    private static AppHost current;

    public AppHost() {
        current = this;
        // BOUND is static; clearing it keeps an earlier test's binds from turning new starts into
        // bind-only creates.
        BindRecorder.BOUND.clear();
    }

    /** Makes every MediaPlayer data source known, lasting durationMs. */
    public static void knowAllMedia(int durationMs) {
        // The 0 is the preparation delay. Without a MediaInfo, ShadowMediaPlayer treats a data
        // source as unknown and prepare fails.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Creates Audio440432 through its lifecycle, then drains. */
    public Audio440432 start() {
        controller = Robolectric.buildActivity(Audio440432.class).setup();
        drain();
        return controller.get();
    }

    /** The one live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only create() runs here; each started intent gets its own onStartCommand in drain.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Hands every started intent to its service and idles the main looper and the background
     * loopers, until nothing has happened for a while (AsyncTask work runs on pool threads).
     */
    public void drain() {
        ShadowApplication shadowApp = shadowOf(app);
        // The 20 s cap stops a task that never settles from hanging the test. 25 quiet rounds of 8
        // ms each need about 200 ms of silence.
        long end = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 25 && System.currentTimeMillis() < end) {
            // Checked before idle(), so work queued before this round counts as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                busy = true;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Robolectric lists bound intents as started too; a bind only creates
                    if (!BindRecorder.BOUND.remove(intent)) {
                        // startId rises with every start, so each start gets its own id.
                        service(cls).onStartCommand(intent, 0, ++startId);
                    } else {
                        service(cls);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException quit) {
                        // a looper that has quit has nothing left to run
                    }
                }
            }
            if (busy) {
                quietRounds = 0;
            } else {
                quietRounds++;
                sleep();
            }
        }
    }

    /**
     * Hands each bind the binder of its service's live instance, and notes the bound intent
     * (Robolectric also lists it as started). robolectric.properties registers this shadow.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class BindRecorder extends ShadowContextImpl {
        /**
         * An identity set, because Intent does not override equals; two alike intents stay
         * separate entries.
         */
        static final Set<Intent> BOUND = Collections.newSetFromMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            BOUND.add(intent);
            // With no host yet, the bind falls through to Robolectric with no binder registered.
            if (current != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // The binder is registered before super.bindService, so the connection
                    // receives it.
                    shadowOf(current.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                            intent.getComponent(), current.service(cls).onBind(intent));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.bindService(intent, connection, flags);
        }
    }

    private static void sleep() {
        try {
            // A short pause lets pool threads make progress between quiet rounds.
            Thread.sleep(8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
