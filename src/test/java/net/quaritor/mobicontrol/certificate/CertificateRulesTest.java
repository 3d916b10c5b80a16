/*
 * Unit-level checks of the pieces under the certificate jobs, each driven through the injector's
 * singletons. The pending store is filled through addPending and read back through serials, which
 * turns each entry into "serial/usage value" so order and usage can be compared as plain strings.
 * The inventory test stores two rows with one serial to exercise issuer matching, and the last
 * test feeds DER, PEM and PKCS#12 bytes to CertificateUtils.
 */
package net.quaritor.mobicontrol.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the certificate jobs rest on: the pending store's slots and usages, the inventory's
 * issuer matching, and type detection.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateRulesTest {
    /**
     * Three arbitrary bytes: a payload that only round-trips through the store, and is not a
     * readable certificate.
     */
    private static final byte[] DATA = { 1, 2, 3 };

    /**
     * Every entry shares the issuer CN=CA and derives its password and alias from the serial, so
     * serial 2 carries pw2 and alias2; the ui mode makes the entry interactive.
     */
    private static void addPending(final PendingCertificateStore store, final String serial, final CertificateUsage usage) {
        store.addPendingCertificate("CN=CA", serial, DATA, CertificateType.PKCS12, "pw" + serial, "alias" + serial, null,
                null, "ui", usage);
    }

    /**
     * Builds strings like 2/2 from serial and usage value; the assertions show VPN-and-apps as 0
     * and email as 2.
     */
    private static List<String> serials(final PendingCertificateStore store) {
        final List<String> serials = new ArrayList<>();
        for (final PendingCertificateStore.PendingCertificate cert : store.getPendingCertificates()) {
            serials.add(cert.getSerialNumber() + "/" + cert.getUsage().getValue());
        }
        return serials;
    }

    @Test
    public void pendingStoreKeepsSlotsContiguousAndTellsUsagesApart() {
        final PendingCertificateStore store = BaseApplication.getInjector().getInstance(PendingCertificateStore.class);
        addPending(store, "1", CertificateUsage.USAGE_VPN_AND_APPS);
        addPending(store, "2", CertificateUsage.USAGE_VPN_AND_APPS);
        addPending(store, "2", CertificateUsage.USAGE_EMAIL);
        addPending(store, "3", CertificateUsage.USAGE_VPN_AND_APPS);
        // The same issuer and serial for VPN and apps replaces the older entry; another usage stays.
        addPending(store, "2", CertificateUsage.USAGE_VPN_AND_APPS);
        // Re-adding serial 2 for VPN and apps drops its old 2/0 entry and appends the new one at
        // the end, leaving no gap; the email entry 2/2 keeps its place.
        assertEquals(List.of("1/0", "2/2", "3/0", "2/0"), serials(store));

        // Lookup needs issuer, serial and usage to match; the same issuer and serial for Wi-Fi
        // finds nothing.
        final PendingCertificateStore.PendingCertificate email = store.findPendingCertificate("CN=CA", "2", CertificateUsage.USAGE_EMAIL).get();
        assertEquals("pw2", email.getPassword());
        assertEquals("alias2", email.getAlias());
        assertTrue(email.isInteractive());
        assertArrayEquals(DATA, email.getCertificateBytes());
        assertFalse(store.findPendingCertificate("CN=CA", "2", CertificateUsage.USAGE_WIFI).isPresent());

        // Only the first VPN-and-apps match for serial 2 is removed, which here is the entry
        // appended last.
        store.removeFirstMatch("CN=CA", "2", CertificateUsageMapper.forUsage(CertificateUsage.USAGE_VPN_AND_APPS));
        assertEquals(List.of("1/0", "2/2", "3/0"), serials(store));
        // An empty issuer removes every entry of serial 2 whatever its usage, so the email entry
        // goes too.
        store.removeCertificate("", "2");
        assertEquals(List.of("1/0", "3/0"), serials(store));
        // A non-matching issuer removes nothing, even though serial 3 is present.
        store.removeCertificate("CN=Other", "3");
        assertEquals(List.of("1/0", "3/0"), serials(store));
        store.clear();
        assertTrue(store.getPendingCertificates().isEmpty());
    }

    @Test
    public void concurrentAddsKeepEveryPendingCertificate() throws Exception {
        final PendingCertificateStore store = BaseApplication.getInjector().getInstance(PendingCertificateStore.class);
        final List<Thread> threads = new ArrayList<>();
        // Four threads add ten distinct serials each (0–9, 10–19, 20–29, 30–39), so no add
        // replaces another and exactly 40 entries must survive if concurrent adds lose nothing.
        for (int t = 0; t < 4; t++) {
            final int first = t * 10;
            threads.add(new Thread(() -> {
                for (int i = first; i < first + 10; i++) {
                    addPending(store, String.valueOf(i), CertificateUsage.USAGE_VPN_AND_APPS);
                }
            }));
        }
        for (final Thread thread : threads) {
            thread.start();
        }
        for (final Thread thread : threads) {
            thread.join();
        }
        assertEquals(40, store.getPendingCertificates().size());
    }

    @Test
    public void inventoryChoosesAmongSameSerialsByNormalizedIssuer() {
        final CertificateRepository inventory = BaseApplication.getInjector().getInstance(CertificateRepository.class);
        // An empty inventory yields null rather than throwing.
        assertNull(inventory.findBySerial("CN=A", "77"));
        inventory.storeCertificate(new CertificateMetadata("a", "77", "CN=x", "CN=Issuer A, O=Org", new Date(1), new Date(2),
                CertificateOrigin.MANAGED));
        // A lone row of the serial is taken whatever its issuer.
        assertEquals("a", inventory.findBySerial("CN=Someone Else", "77").getAlias());
        // A second row with the same serial makes the issuer decide; the two issuers differ in
        // name and in the space after the comma.
        inventory.storeCertificate(new CertificateMetadata("b", "77", "CN=y", "CN=Issuer B,O=Org", new Date(1), new Date(2),
                CertificateOrigin.NATIVE));

        // Matching ignores case, so the lower-cased issuer still picks row b.
        assertEquals("b", inventory.findBySerial("cn=issuer b,o=org", "77").getAlias());
        assertEquals("a", inventory.findBySerial("CN=Issuer A, O=Org", "77").getAlias());
        assertEquals(CertificateOrigin.NATIVE, inventory.findByAlias("b").getOrigin());
        // With two rows of the serial, an issuer matching neither gives null, and so does an empty
        // issuer.
        assertNull(inventory.findBySerial("CN=Issuer C,O=Org", "77"));
        assertNull(inventory.findBySerial("", "77"));
    }

    @Test
    public void typeIsDetectedFromTheData() throws Exception {
        final byte[] der = Files.readAllBytes(Paths.get(CertificateJobsTest.resource("root.der")));
        // The PEM form is the DER bytes wrapped in MIME Base64 between the usual armour lines, so
        // both must be detected as a plain certificate.
        final byte[] pem = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII");
        final byte[] p12 = Files.readAllBytes(Paths.get(CertificateJobsTest.resource("device.p12")));

        assertEquals(CertificateType.CERT, CertificateUtils.detectType(der, ""));
        assertEquals(CertificateType.CERT, CertificateUtils.detectType(pem, ""));
        // PKCS#12 detection is given the password; the metadata read fails for a wrong password
        // and for the three junk bytes.
        assertEquals(CertificateType.PKCS12, CertificateUtils.detectType(p12, "s3cret"));
        assertTrue(CertificateUtils.readMetadata(p12, "s3cret").isPresent());
        assertFalse(CertificateUtils.readMetadata(p12, "wrong").isPresent());
        assertFalse(CertificateUtils.readMetadata(DATA, "").isPresent());
        // The alias read from the PKCS#12 is the same one the job tests expect in the inventory.
        assertEquals("Device_One_1234", CertificateUtils.readMetadata(p12, "s3cret").get().getAlias());
        assertEquals(CertificateType.PKCS12, CertificateType.fromString("pkcs12"));
    }
}
