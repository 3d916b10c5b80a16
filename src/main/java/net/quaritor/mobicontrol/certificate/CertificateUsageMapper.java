/*
 * A filter for choosing which pending certificates to install: it either fixes one usage or, when
 * its usage is null, accepts every usage.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Selects pending certificates by usage: one usage, or any.
 */
public final class CertificateUsageMapper {
    private static final CertificateUsageMapper ANY = new CertificateUsageMapper(null);

    private final CertificateUsage usage;

    private CertificateUsageMapper(final CertificateUsage usage) {
        this.usage = usage;
    }

    /**
     * One shared instance is enough because it holds no state beyond its null usage;
     * forUsage(null) behaves the same way.
     */
    public static CertificateUsageMapper anyUsage() {
        return ANY;
    }

    public static CertificateUsageMapper forUsage(final CertificateUsage usage) {
        return new CertificateUsageMapper(usage);
    }

    public boolean matches(final CertificateUsage candidate) {
        return usage == null || usage == candidate;
    }
}
