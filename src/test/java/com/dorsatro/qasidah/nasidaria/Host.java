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

    /** The next service intent the app started, once pending main-thread work has run. */
    static Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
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
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            run(intent);
        }
    }
}
