/*
 * Looks up the enterprise VPN policy for one fixed VPN client package when the singleton is built,
 * and hands out that same result on every later call.
 */
package net.quaritor.mobicontrol.vpn;

import android.app.enterprise.EnterpriseVpnPolicy;
import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The Samsung VPN policy of the AnyConnect client, which the device has only with that client.
 */
@Singleton
public class VpnPolicyProvider {
    static final String ANYCONNECT_PACKAGE = "com.cisco.anyconnect.vpn.android.samsung";

    private final Optional<EnterpriseVpnPolicy> vpnPolicy;

    @Inject
    public VpnPolicyProvider(final Context context) {
        // fromNullable turns a null from getInstance into absent, so callers test isPresent
        // instead of null.
        vpnPolicy = Optional.fromNullable(EnterpriseVpnPolicy.getInstance(context, ANYCONNECT_PACKAGE));
    }

    public Optional<EnterpriseVpnPolicy> getVpnPolicy() {
        return vpnPolicy;
    }
}
