// Stand-in for OpenConnect for Android's OpenVpnService (not served by any registry): only the members this project calls.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService extends Service {
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    // The tunnel is process-wide, so its state is static.
    public static int mConnectionState = STATE_DISCONNECTED;

    private static final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        setState(STATE_DISCONNECTED);
    }

    // Called by GrantPermissionsActivity once it has found the stored profile.
    public static void startVPN(VpnProfile profile) {
        if (profile != null) {
            setState(STATE_CONNECTED);
        }
    }

    static void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    static void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    private static void setState(int state) {
        mConnectionState = state;
        for (VPNConnector connector : connectors) {
            OpenVpnService service = connector.service;
            if (service != null) {
                connector.onUpdate(service);
            }
        }
    }
}
