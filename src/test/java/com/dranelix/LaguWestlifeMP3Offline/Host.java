package com.dranelix.LaguWestlifeMP3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Does for the tests what Android does: starts services from their intents and delivers local broadcasts. */
class Host extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /** Called with each broadcast as it is received, while the app's other receivers see the same one. */
    Consumer<Intent> watcher = intent -> { };

    /** Records the local broadcasts of these actions, as a receiver in the app would. */
    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
        watcher.accept(intent);
    }

    /** Sends a local broadcast, as another service of the app would, and delivers it. */
    void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** The last recorded broadcast of this action, or null. */
    Intent last(String action) {
        idle();
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(action))
                return received.get(i);
        return null;
    }

    /** Lets every worker thread finish its queue, then runs what they posted to the main thread. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started that is of this class; those of other classes before it are passed over. */
    Intent nextStarted(Class<? extends Service> serviceClass) {
        Intent intent;
        do
            intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** Starts the service as the host would with the intent it was started with, and lets its worker finish. */
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Runs the next service of this class that the app started. */
    <T extends Service> T runStarted(Class<T> serviceClass) {
        return start(serviceClass, nextStarted(serviceClass));
    }
}
