package com.dorsatro.qasidah.nasidaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does what the Android host does with the services that the app starts. */
final class Host {
    private Host() {
    }

    /**
     * The next service intent the app started, once pending main-thread work has run. Robolectric
     * lists binds among them: the player's bind of AudioCacheService, which has no action, is
     * passed over (the test hands the binder in).
     */
    static Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getAction() == null
                && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
        return intent;
    }

    /** Runs the intent in a new instance of its service; an IntentService handles it at once. */
    @SuppressWarnings("unchecked")
    static Service run(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service;
        if (IntentService.class.isAssignableFrom(type)) {
            service = Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                    .create().handleIntent().get();
        } else {
            service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs every started service, oldest first, until none is left. */
    static void runStartedServices() throws ClassNotFoundException {
        runStartedServices(Service.class);
    }

    /** Runs every started service; returns the last one of the wanted type, or null. */
    static <T extends Service> T runStartedServices(Class<T> wanted) throws ClassNotFoundException {
        T last = null;
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            Service service = run(intent);
            if (wanted.isInstance(service)) {
                last = wanted.cast(service);
            }
        }
        return last;
    }
}
