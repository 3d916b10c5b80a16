/*
 * Each method forwards one call to the Sony enterprise Configuration API and passes the injected
 * admin component wherever the call takes one. mapUsageToCode turns a CertificateUsage into the
 * int usage code that the install, remove and list methods accept. Because every call catches
 * Throwable, Errors raised by the API are turned into results as well.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.ComponentName;

import com.google.inject.Inject;
import com.sonymobile.enterprise.Configuration;

import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around the certificate calls of {@link Configuration} that turns failures into error results.
 */
public class SonyCertConfigurationWrapper {

    /**
     * Sentinel returned by both install methods whenever the underlying call throws anything.
     */
    public static final int ERROR_RESULT = -1000;
    private final Configuration configuration;
    private final ComponentName adminComponent;
    private final Logger logger;

    /**
     * Injectable constructor.
     *
     * @param configuration   configuration instance
     * @param adminComponent  admin component
     * @param logger          logger
     */
    @Inject
    public SonyCertConfigurationWrapper(
            @NotNull Configuration configuration,
            @Admin @NotNull ComponentName adminComponent,
            @NotNull Logger logger) {
        this.configuration = configuration;
        this.adminComponent = adminComponent;
        this.logger = logger;
    }

    /**
     * The API's own int result is passed through unchanged; only a thrown Throwable becomes
     * ERROR_RESULT.
     */
    public int installPkcs12Certificate(byte[] certData, String alias, String password, int usage) {
        int result;
        try {
            result = configuration.installCertFromPkcs12(adminComponent, certData, alias, password, usage);
        } catch (Throwable e) {
            logger.error("[SonyCertConfigurationWrapper][installCertFromPkcs12]", e);
            result = ERROR_RESULT;
        }
        return result;
    }

    public int installDerCertificate(byte[] certData, int usage) {
        int result;
        try {
            result = configuration.installCertFromDer(adminComponent, certData, usage);
        } catch (Throwable e) {
            logger.error("[SonyCertConfigurationWrapper][installCertFromDer]", e);
            result = ERROR_RESULT;
        }
        return result;
    }

    /**
     * A thrown Throwable yields false, the same value as a removal the API reports as failed, so
     * callers can't tell the two apart.
     */
    public boolean removeCertificate(int scope, int usage, String name) {
        boolean result;
        try {
            result = configuration.removeCertificate(adminComponent, scope, usage, name);
        } catch (Throwable e) {
            logger.error("[SonyCertConfigurationWrapper][removeCertificate]", e);
            result = false;
        }
        return result;
    }

    public List<String> listCertificates(int scope, int usage) {
        List<String> result;
        try {
            // Unlike the other calls, no admin component is passed. A thrown Throwable yields an
            // immutable empty list, while a null from the API is returned as it is.
            result = configuration.listCertificates(scope, usage);
            logger.debug("[SonyCertConfigurationWrapper][listCertificates] %d|%d| %s", scope, usage, result);
        } catch(Throwable e) {
            logger.error("[SonyCertConfigurationWrapper][listCertificates]", e);
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Maps USAGE_EMAIL to 2, USAGE_WIFI to 1 and every other value to 0; a null usage throws
     * NullPointerException at the switch.
     */
    public int mapUsageToCode(CertificateUsage usage) {
        final int codeStorageUsageEmail = 2;
        final int codeStorageUsageWifi = 1;
        final int codeStorageUsageDefault = 0;

        int usageCode;
        switch(usage) {
            case USAGE_EMAIL:
                usageCode = codeStorageUsageEmail;
                break;
            case USAGE_WIFI:
                usageCode = codeStorageUsageWifi;
                break;
            default:
                usageCode = codeStorageUsageDefault;
                break;
        }
        return usageCode;
    }
}
