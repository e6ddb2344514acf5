package net.melvono.tunnelingbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Robolectric doing the host's part, as Android would: starting the activities and services the app
 * asks for and handing their binders to the screens that bind them.
 */
public class Host {

    /**
     * One instance per service class, as Android keeps one per running service. Cleared by reset.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh start: the stand-in server up with no accounts, no saved preferences, the app's static
     * state as after a process start, and the native library folder holding the daemon stand-ins.
     */
    public static void reset() {
        StubServer.start();
        StubServer.reset();
        HttpClient.JsonResult = null;
        HttpClient.Settings = null;
        while (!HttpClient.failure()) ;
        app().getSharedPreferences("PREF", 0).edit().clear().commit();
        // Points the app's native library folder at stubs/native, so the daemons it runs are taken
        // from there.
        app().getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        app.openconnect.core.OpenVpnService.mConnectionState = app.openconnect.core.OpenVpnService.STATE_DISCONNECTED;
        de.blinkt.openvpn.core.VpnStatus.mLastLevel = de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED;
        new org.strongswan.android.logic.VpnStateService().disconnect();
        com.github.shadowsocks.System.clearCommands();
        services.clear();
        while (shadowOf(app()).getNextStartedActivity() != null) ;
    }

    /** Runs the main looper, its clock going with real time, until done. */
    public static void until(BooleanSupplier done) {
        // At most 750 turns of 20 ms, about 15 s, before "timed out". The sleep lets HTTP and
        // daemon threads progress in real time while the looper clock advances.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what is already due even when done held on the first check, before the last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Launches an activity for the intent, resolving it through the manifest when implicit. */
    public static Activity launch(Intent intent) {
        // Implicit intents, such as the launcher's, are resolved through the manifest.
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app().getPackageManager());
        try {
            Class<? extends Activity> type = Class.forName(name.getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the next activity the app started. */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return launch(intent);
    }

    /** The running instance of a service, created as Android would on its first start or bind. */
    public static <T extends Service> T service(Class<T> type) {
        // Created only once; later calls return the same instance. Only onCreate runs here, never
        // onStartCommand.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Delivers each service start the app asked for, then hands over every binder the app binds. */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // Start flags 0, start id 1, for every delivered start.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // All five services are bound every time, creating any that is not yet running.
        bind(new Intent(app(), ProxyVPNService.class));
        bind(new Intent(app(), DigitalResistanceService.class));
        bind(new Intent(app(), org.strongswan.android.logic.VpnStateService.class));
        bind(new Intent(app(), app.openconnect.core.OpenVpnService.class));
        // The binder is registered for this exact intent, so the app's bind intent must match it,
        // action included.
        bind(new Intent(app(), de.blinkt.openvpn.core.OpenVPNService.class).setAction(de.blinkt.openvpn.core.OpenVPNService.START_SERVICE));
    }

    private static void bind(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their children are left out.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field gives its hint, so input boxes show their placeholder.
            texts.add(text.length() == 0 && text.getHint() != null ? text.getHint().toString() : text.getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
