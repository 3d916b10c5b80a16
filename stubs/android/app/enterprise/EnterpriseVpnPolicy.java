package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's enterprise VPN policy (the vendor SDK, not served): the client
 * certificate keystores of a vendor's VPN, in memory; there is a policy only when the device has
 * that vendor's VPN app.
 */
public class EnterpriseVpnPolicy {
    private final Map<String, List<CertificateInfo>> keystores = new LinkedHashMap<>();

    /**
     * The policy of the VPN app of this package, or null when the device lacks the app.
     */
    public static EnterpriseVpnPolicy getInstance(final Context context, final String vpnPackage) {
        try {
            context.getPackageManager().getPackageInfo(vpnPackage, 0);
            return new EnterpriseVpnPolicy();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Installs a PKCS12 client certificate into the keystore; false when it does not open.
     */
    public boolean installClientCertificate(final String keystore, final byte[] pkcs12, final String password) {
        final CertificateInfo info = CertificateInfo.read("PKCS12", pkcs12, keystore, password);
        if (info != null) {
            if (!keystores.containsKey(keystore)) {
                keystores.put(keystore, new ArrayList<CertificateInfo>());
            }
            keystores.get(keystore).add(info);
        }
        System.out.println("[device] VPN keystore " + keystore + " install: " + (info != null));
        return info != null;
    }

    public List<CertificateInfo> getClientCertificates(final String keystore) {
        return keystores.containsKey(keystore) ? new ArrayList<>(keystores.get(keystore)) : null;
    }
}
