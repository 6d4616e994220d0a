package com.dorsatro.qasidah.nasidaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    /** Starts from a new LocalBroadcastManager, so no receiver of an earlier test hears anything. */
    static Broadcasts listen(String... actions) throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The broadcasts of the action, in the order they were sent. */
    List<Intent> all(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        List<Intent> intents = all(action);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }
}
