// Stand-in for ics-openvpn's VpnStatus (not served by any registry): only the members this project calls.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private VpnStatus() {
    }

    public static void addStateListener(StateListener listener) {
        // Unlike ics-openvpn, this stub neither skips a listener that was already added nor
        // replays the last state to the new listener.
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resid, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : listeners) {
            listener.setConnectedVPN(uuid);
        }
    }
}
