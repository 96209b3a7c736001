/*
 * Keeps one instance per service class for the current test and uses the same instances both to
 * answer binds and to receive started intents. connect() must run before a station screen binds.
 * run() then drains the started-service queue, idling the main looper between deliveries, until
 * neither has anything left to do.
 */
package com.seltatix.indiafmradios;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: under Robolectric no started intent reaches its service and a bind finds no
 * service. This creates each service once, connects the station screens' binds (AudioService's
 * START intent, AudioCacheService) to the real services and delivers the started intents (an
 * IntentService's on the calling thread), as Android would.
 */
final class Services {
    /**
     * Holds services built for the current Application, one per class; get() fills it on first
     * use.
     */
    private static final Map<Class<?>, Service> created = new HashMap<>();
    /**
     * Holds the intents registered as binds, which run() skips when Robolectric lists them among
     * started services.
     */
    private static final List<Intent> binds = new ArrayList<>();
    /**
     * The Application that these collections belong to; a different one means a new test has
     * begun.
     */
    private static Application application;

    private Services() {
    }

    static void connect() {
        Application app = RuntimeEnvironment.getApplication();

        // AudioService is bound through its START action and AudioCacheService through a plain
        // explicit intent. Each binder comes from the single instance that get() keeps.
        bind(new Intent("com.seltatix.indiafmradios.audio.action.START", null, app, AudioService.class), get(AudioService.class));
        bind(new Intent(app, AudioCacheService.class), get(AudioCacheService.class));
    }

    private static void bind(Intent intent, Service service) {
        binds.add(intent);
        // onBind is called once here, so every bind with this intent receives the same binder
        // object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    static <T extends Service> T get(Class<T> type) {
        // Comparing the Application by identity resets both collections once per test with no
        // teardown hook, so a service from an earlier test is never returned.
        if (application != RuntimeEnvironment.getApplication()) {
            // A new test: its own services
            created.clear();
            binds.clear();
            application = RuntimeEnvironment.getApplication();
        }
        Service service = created.get(type);

        if (service == null) {
            // create() runs only onCreate; the controller never starts or binds the service.
            service = Robolectric.buildService(type).create().get();
            created.put(type, service);
        }
        return type.cast(service);
    }

    private static boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals compares action, data, type, identity, class and categories but not
            // extras. A started intent that differs only in extras still counts as a bind.
            if (bind.filterEquals(intent))
                return true;
        }
        return false;
    }

    /**
     * Delivers started intents and runs the main looper until no intent is left.
     */
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;

        // Delivering intents can start further services, so the outer loop repeats until a whole
        // pass leaves nothing queued.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent))
                    continue; // Robolectric lists a bind among the started services
                Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));

                // onHandleIntent is protected, so it is called by reflection on this thread rather
                // than on the service's worker thread, which keeps the order of events fixed.
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);

                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Every other service gets onStartCommand with flags 0 and start id 1 for each
                    // intent.
                    service.onStartCommand(intent, 0, 1);
                }
                // Idling after each intent delivers the broadcasts and posts it caused before the
                // next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (shadowOf(app).peekNextStartedService() != null);
    }
}
