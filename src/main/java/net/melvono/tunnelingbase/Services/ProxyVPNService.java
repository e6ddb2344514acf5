/*
 * Started with intents whose EVENT_KEY selects connect or disconnect: connect optionally writes
 * and starts a stunnel config, establishes the tun interface, then launches tun2socks on that
 * interface's file descriptor, and killProcesses undoes all three. Screens bind through
 * LocalBinder and register one IProxyVPNMessage, which gets the current state at once and later
 * success or not-connected events. isConnected, both GuardedProcess fields and mInterface form the
 * state shared between connect and killProcesses.
 */
package net.melvono.tunnelingbase.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.melvono.tunnelingbase.Activities.TurboVPNConnectActivity;
import net.melvono.tunnelingbase.Models.Structures;
import net.melvono.tunnelingbase.R;

import static net.melvono.tunnelingbase.Services.DigitalResistanceService.ServiceKeys;

/**
 * VPN service whose traffic goes through a proxy: tun2socks carries the VPN interface to a SOCKS
 * server, reached directly (SOCKS5) or through a local stunnel client (HTTPS). Reports its state
 * to one registered callback.
 */
public class ProxyVPNService extends VpnService {

    /**
     * Holds one listener; registering again replaces the previous one.
     */
    private IProxyVPNMessage mCallback;

    private static final String mTag = "ProxyVPN";
    /**
     * A fixed id, so each startForeground call here shows the same notification slot.
     */
    private static final int NOTIFICATION_ID = 1_048_577;
    /**
     * Port the local stunnel client accepts on; tun2socks uses it as the SOCKS address.
     */
    private static final int STUNNEL_LOCAL_PORT = 8889;

    private GuardedProcess mStunnelProcess;
    private GuardedProcess mTun2socksProcess;
    private ParcelFileDescriptor mInterface;
    /**
     * Stays empty below Android O, where no channel is created.
     */
    private String ChannelID = "";

    private boolean isConnected = false;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app's screens get the local binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * Replies at once with the current state.
     */
    public void registerCallback(IProxyVPNMessage callback) {
        mCallback = callback;
        // A listener that binds after connect finished still learns the state; the data string is
        // empty here.
        callback.onProxyVPNServiceMessage("", isConnected ? ServiceKeys.EVENT_SUCCESS : ServiceKeys.EVENT_NOTCONNECTED);
    }

    private void notifyCallback(String data, String event) {
        if (mCallback != null) {
            mCallback.onProxyVPNServiceMessage(data, event);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = "net.melvono.tunnelingbase.ProxyVPNService";
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(ChannelID, "Default Channel", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a START_STICKY restart, or one without extras does
        // nothing.
        if (intent != null && intent.getExtras() != null) {
            Bundle extr = intent.getExtras();
            // A missing EVENT_KEY counts as disconnect; any other event matches no case and is
            // ignored.
            String event = extr.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);

            switch (event) {
                case ServiceKeys.EVENT_CONNECT:
                    // valueOf throws IllegalArgumentException for an unknown mode name, and
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // port.
                    Structures.ProxyTypes type = Structures.ProxyTypes.valueOf(
                            extr.getString(ServiceKeys.MODE_KEY, Structures.ProxyTypes.SOCKS5.name()));
                    connect(type, extr.getString(ServiceKeys.REMOTE_SERVER),
                            Integer.valueOf(extr.getString(ServiceKeys.REMOTE_PORT)),
                            extr.getString(ServiceKeys.LOCAL_USERNAME), extr.getString(ServiceKeys.LOCAL_PASSWORD));
                    break;

                case ServiceKeys.EVENT_DISCONNECT:
                    killProcesses();
                    break;
            }
        }
        return START_STICKY;
    }

    private void connect(Structures.ProxyTypes type, String server, int port, String username, String password) {
        String nativeDir = getApplicationInfo().nativeLibraryDir;
        String socksAddress = server + ":" + port;

        if (type == Structures.ProxyTypes.HTTPS) {
            String config = String.format(Locale.ENGLISH, "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n",
                    getFilesDir().getPath() + "/stunnel-vpn.pid", STUNNEL_LOCAL_PORT, server, port);
            File configFile = new File(getFilesDir(), "stunnel-vpn.conf");
            // A write failure is only logged; stunnel is started anyway with whatever file exists.
            try (PrintWriter printWriter = new PrintWriter(configFile)) {
                printWriter.print(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mStunnelProcess = new GuardedProcess("stunnel", nativeDir + "/libstunnel.so", configFile.getPath());
            mStunnelProcess.start();
            socksAddress = "127.0.0.1:" + STUNNEL_LOCAL_PORT;
        }

        try {
            mInterface = new Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(1500)
                    .addAddress("26.26.26.1", 24)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    // The daemons run as this app, so their own traffic stays outside the tunnel.
                    .addDisallowedApplication(getPackageName())
                    .establish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // establish returns null when the app is not prepared for VPN; killProcesses then stops an
        // already started stunnel and sends the not-connected event.
        if (mInterface == null) {
            Log.e(mTag, "The VPN interface could not be established.");
            killProcesses();
            return;
        }

        // tun2socks reads packets from the interface's file descriptor, passed as a number, and
        // sends them to socksAddress; its MTU of 1500 matches setMtu above.
        List<String> command = new ArrayList<>(Arrays.asList(nativeDir + "/libtun2socks.so",
                "--netif-ipaddr", "26.26.26.2",
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", socksAddress,
                "--tunfd", String.valueOf(mInterface.getFd()),
                "--tunmtu", "1500",
                "--loglevel", "3"));
        // Credentials go to tun2socks only in SOCKS5 mode; in HTTPS mode the local stunnel
        // endpoint receives none.
        if (type == Structures.ProxyTypes.SOCKS5) {
            command.addAll(Arrays.asList("--username", username, "--password", password));
        }
        mTun2socksProcess = new GuardedProcess("tun2socks", command.toArray(new String[0]));
        mTun2socksProcess.start();
        Log.v(mTag, "[+] tun2socks has been started towards " + socksAddress);

        // Marked connected once tun2socks is launched; the callback gets socksAddress as its data.
        isConnected = true;
        showNotification();
        notifyCallback(socksAddress, ServiceKeys.EVENT_SUCCESS);
    }

    /**
     * Stops both daemons, closes the VPN interface and leaves the foreground state.
     */
    public void killProcesses() {
        // A field that was never set throws on stop and the exception is swallowed, so this also
        // runs as a reset when nothing is connected.
        for (GuardedProcess process : new GuardedProcess[]{mStunnelProcess, mTun2socksProcess}) {
            try {
                process.stop();
            } catch (Exception e) {
            }
        }
        mStunnelProcess = null;
        mTun2socksProcess = null;

        try {
            // Likewise a null interface is skipped through the caught exception.
            mInterface.close();
        } catch (Exception e) {
        }
        mInterface = null;

        isConnected = false;
        // Ends the started service; it stays alive while a screen is still bound to it.
        stopSelf();
        stopForeground(true);
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    private void showNotification() {
        Intent mHostActivity = new Intent(getApplicationContext(), TurboVPNConnectActivity.class);
        // The notification starts the connect screen from a service context, which needs a new
        // task.
        mHostActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mHostPendingActivity = PendingIntent.getActivity(getApplicationContext(), 0, mHostActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Foreground state keeps the tunnel running; killProcesses removes this notification with
        // stopForeground(true).
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, ChannelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("TurboVPN Service is Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(mHostPendingActivity)
                .build());
    }
}
