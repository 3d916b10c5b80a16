/*
 * Extends Robolectric's DevicePolicyManager shadow with an in-memory CA certificate list, a
 * key-pair map keyed by alias, and a parent-profile instance. Each DevicePolicyManager gets its
 * own shadow object with its own fields. getParentProfileInstance lazily creates a second manager
 * and marks its shadow as the parent, so password quality and minimum length set through it stay
 * apart from the profile's values. Certificate and key-pair writes first pass requireAdmin, which
 * throws SecurityException for a null admin; the lookups take no such check.
 */
package net.quaritor.mobicontrol.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Stand-in for the device's certificate store behind DevicePolicyManager, which Robolectric's shadow
 * lacks: CA certificates and key pairs an owner installs, kept in memory. Only an admin (an owner)
 * may change them, as on a device. Also a managed profile's parent instance, which Robolectric's
 * shadow refuses: it keeps the device's own password policy apart from the profile's.
 */
@Implements(DevicePolicyManager.class)
public class ShadowCertificatePolicyManager extends ShadowDevicePolicyManager {
    /**
     * Certificates are compared by content with Arrays.equals, since arrays use identity equality;
     * installCaCert keeps the list free of duplicate contents.
     */
    private final List<byte[]> caCerts = new ArrayList<>();
    /**
     * Maps an alias to a copy of its certificate chain; the private key itself is never stored.
     */
    private final Map<String, Certificate[]> keyPairs = new HashMap<>();
    /**
     * Created on the first getParentProfileInstance call and reused, so password values set
     * through the parent persist across calls.
     */
    private DevicePolicyManager parentProfile;
    /**
     * Set only on the shadow of parentProfile; it routes the password getters and setters to the
     * two fields below instead of the base shadow.
     */
    private boolean parentInstance;
    private int parentPasswordQuality;
    private int parentPasswordMinimumLength;

    @Implementation
    protected DevicePolicyManager getParentProfileInstance(final ComponentName admin) {
        // Only the current profile owner may ask for a parent; any other admin, including a device
        // owner, gets a SecurityException.
        if (!admin.equals(getProfileOwner())) {
            throw new SecurityException("The current user does not have a parent profile.");
        }
        if (parentProfile == null) {
            parentProfile = Shadow.newInstanceOf(DevicePolicyManager.class);
            ((ShadowCertificatePolicyManager) Shadow.extract(parentProfile)).parentInstance = true;
        }
        return parentProfile;
    }

    @Implementation
    @Override
    protected void setPasswordQuality(final ComponentName admin, final int quality) {
        // On the parent, the value never reaches the base shadow, so the profile's own quality
        // read through the base instance is unchanged.
        if (parentInstance) {
            parentPasswordQuality = quality;
        } else {
            super.setPasswordQuality(admin, quality);
        }
    }

    @Implementation
    @Override
    protected int getPasswordQuality(final ComponentName admin) {
        // A parent that was never set reads 0, the int default.
        return parentInstance ? parentPasswordQuality : super.getPasswordQuality(admin);
    }

    @Implementation
    @Override
    protected void setPasswordMinimumLength(final ComponentName admin, final int length) {
        if (parentInstance) {
            parentPasswordMinimumLength = length;
        } else {
            super.setPasswordMinimumLength(admin, length);
        }
    }

    @Implementation
    @Override
    protected int getPasswordMinimumLength(final ComponentName admin) {
        return parentInstance ? parentPasswordMinimumLength : super.getPasswordMinimumLength(admin);
    }

    @Implementation
    protected boolean installCaCert(final ComponentName admin, final byte[] certBuffer) {
        requireAdmin(admin);
        // Installing the same bytes twice leaves one entry, yet both calls return true.
        if (!hasCaCertInstalled(admin, certBuffer)) {
            // Cloned so that later changes to the caller's buffer cannot alter the stored
            // certificate.
            caCerts.add(certBuffer.clone());
        }
        return true;
    }

    @Implementation
    protected void uninstallCaCert(final ComponentName admin, final byte[] certBuffer) {
        requireAdmin(admin);
        // Removes every equal entry through the iterator, which avoids a
        // ConcurrentModificationException; bytes that match nothing leave the list unchanged.
        for (final Iterator<byte[]> it = caCerts.iterator(); it.hasNext();) {
            if (Arrays.equals(it.next(), certBuffer)) {
                it.remove();
            }
        }
    }

    @Implementation
    protected boolean hasCaCertInstalled(final ComponentName admin, final byte[] certBuffer) {
        for (final byte[] cert : caCerts) {
            if (Arrays.equals(cert, certBuffer)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(final ComponentName admin) {
        // A new list, so callers cannot add or remove entries in the store; the byte arrays inside
        // are the stored ones.
        return new ArrayList<>(caCerts);
    }

    @Implementation
    protected boolean installKeyPair(final ComponentName admin, final PrivateKey privKey, final Certificate[] certs,
                                     final String alias, final boolean requestAccess) {
        requireAdmin(admin);
        // A second install under the same alias replaces the earlier chain; requestAccess is not
        // kept.
        keyPairs.put(alias, certs.clone());
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(final ComponentName admin, final String alias) {
        requireAdmin(admin);
        // Returns false when the alias was never installed or was already removed.
        return keyPairs.remove(alias) != null;
    }

    @Implementation
    protected boolean hasKeyPair(final String alias) {
        return keyPairs.containsKey(alias);
    }

    private static void requireAdmin(final ComponentName admin) {
        if (admin == null) {
            throw new SecurityException("No active admin");
        }
    }
}
