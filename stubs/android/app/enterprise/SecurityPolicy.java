package android.app.enterprise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

/**
 * Stand-in for Samsung's security policy (the vendor SDK, not served): the device's keystores, in
 * memory, so that listing returns what was installed. One per agent start (the run's device).
 */
@Singleton
public class SecurityPolicy {
    public static final int KEYSTORE_FOR_VPN_AND_APPS = 4;

    private final Map<Integer, List<CertificateInfo>> keystores = new LinkedHashMap<>();

    /**
     * The MDM 2 call: installs into the VPN-and-apps keystore; false when the data does not open.
     */
    public boolean installCertificate(final String type, final byte[] value, final String name, final String password) {
        return installCertificateToKeystore(type, value, name, password, KEYSTORE_FOR_VPN_AND_APPS);
    }

    public boolean installCertificateToKeystore(final String type, final byte[] value, final String name,
                                                final String password, final int keystore) {
        final CertificateInfo info = CertificateInfo.read(type, value, name, password);
        if (info != null) {
            if (!keystores.containsKey(keystore)) {
                keystores.put(keystore, new ArrayList<CertificateInfo>());
            }
            // The name and type are the entry's key: installing again replaces it.
            removeCertificate(keystores.get(keystore), name, type);
            keystores.get(keystore).add(info);
        }
        System.out.println("[device] keystore " + keystore + " install " + type + " " + name + ": " + (info != null));
        return info != null;
    }

    /**
     * The MDM 2 call: removes what was installed under the name as the type; false when none was.
     */
    public boolean removeCertificate(final String name, final String type) {
        final boolean removed = keystores.containsKey(KEYSTORE_FOR_VPN_AND_APPS)
                && removeCertificate(keystores.get(KEYSTORE_FOR_VPN_AND_APPS), name, type);
        System.out.println("[device] keystore " + KEYSTORE_FOR_VPN_AND_APPS + " remove " + type + " " + name + ": " + removed);
        return removed;
    }

    private static boolean removeCertificate(final List<CertificateInfo> keystore, final String name, final String type) {
        for (final CertificateInfo info : keystore) {
            if (info.name.equals(name) && info.type.equals(type)) {
                return keystore.remove(info);
            }
        }
        return false;
    }

    public boolean deleteCertificateFromKeystore(final CertificateInfo info, final int keystore) {
        final boolean removed = keystores.containsKey(keystore) && keystores.get(keystore).remove(info);
        System.out.println("[device] keystore " + keystore + " remove " + info.type + " " + info.name + ": " + removed);
        return removed;
    }

    public List<CertificateInfo> getCertificatesFromKeystore(final int keystore) {
        return keystores.containsKey(keystore) ? new ArrayList<>(keystores.get(keystore)) : new ArrayList<CertificateInfo>();
    }

    public List<CertificateInfo> getInstalledCertificates() {
        final List<CertificateInfo> all = new ArrayList<>();
        for (final List<CertificateInfo> keystore : keystores.values()) {
            all.addAll(keystore);
        }
        return all;
    }

    /**
     * The user clears the device's credentials: every keystore is emptied.
     */
    public void clearInstalledCertificates() {
        keystores.clear();
        System.out.println("[device] keystores cleared");
    }
}
