package net.melvono.tunnelingbase;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's part of VpnService.Builder, which Robolectric lacks: numeric addresses are parsed with
 * the JVM's InetAddress (Android's parseNumericAddress is not there), and the interface is a plain
 * file.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // getByName parses a numeric address without a lookup. A host name would trigger a DNS
        // query instead.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** The device's package manager service, which Robolectric does not bind here. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package the device does not know, as the check
        // requires.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each call gives a new empty temp file, so what the app writes to the interface lands
        // there.
        File tun = File.createTempFile("tun", null);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
