// Stand-in for strongSwan for Android's VpnType (not served by any registry): only the members this project calls.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS),
    IKEV2_CERT(VpnTypeFeature.CERTIFICATE);

    public enum VpnTypeFeature {
        USER_PASS,
        CERTIFICATE
    }

    private final VpnTypeFeature feature;

    VpnType(VpnTypeFeature feature) {
        this.feature = feature;
    }

    public boolean has(VpnTypeFeature feature) {
        return this.feature == feature;
    }
}
