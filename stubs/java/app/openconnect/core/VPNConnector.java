// Stand-in for OpenConnect for Android's VPNConnector (not served by any registry): only the members this project calls.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;

    private final Context context;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            OpenVpnService.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OpenVpnService.removeConnector(VPNConnector.this);
            service = null;
        }
    };

    // activityContext is accepted for the callers' signature; the stand-in does not need it.
    public VPNConnector(Context context, boolean activityContext) {
        this.context = context;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        OpenVpnService.removeConnector(this);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }
}
