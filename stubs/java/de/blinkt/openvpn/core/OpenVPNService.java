// Stand-in for ics-openvpn's OpenVPNService (not served by any registry): only the members this project calls.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();

    // The app casts the IBinder it gets to IOpenVPNServiceInternal.
    public class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            // This only reports NOPROCESS, while ics-openvpn's service also stops the running
            // OpenVPN process.
            if (VpnStatus.mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
