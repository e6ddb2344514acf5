// Stand-in for strongSwan for Android's VpnStateService (not served by any registry): only the members this project calls.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    // The tunnel is process-wide, so its state and listeners are static.
    private static volatile State state = State.DISABLED;
    private static volatile ErrorState errorState = ErrorState.NO_ERROR;
    private static volatile VpnProfile profile;
    private static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public void disconnect() {
        // Goes straight to DISABLED with no DISCONNECTING step and no tunnel torn down; the
        // profile and error state are left as they were.
        state = State.DISABLED;
        notifyListeners();
    }

    // Called by VpnProfileControlActivity once it has loaded the stored profile.
    public static void startProfile(VpnProfile vpnProfile) {
        // strongSwan has no such static call: the stub marks the profile CONNECTED at once,
        // skipping CONNECTING and starting no tunnel.
        profile = vpnProfile;
        errorState = ErrorState.NO_ERROR;
        state = State.CONNECTED;
        notifyListeners();
    }

    private static void notifyListeners() {
        for (VpnStateListener listener : listeners) {
            listener.stateChanged();
        }
    }
}
