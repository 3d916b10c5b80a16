package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.util.ArrayUtils;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.Base64Utils;
import net.quaritor.mobicontrol.util.IntegerUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Container for the certificates waiting to be installed.<br />
 * It also stores some meta data in addition to the certificate data - such as issuer and serial number
 * and certificate type.
 */
@Singleton
@SuppressWarnings({ "AccessingNonPublicFieldOfAnotherObject", "PMD.AccessorClassGeneration" })
public class PendingCertificateStore {

    public static final String SILENT_MODE = "silent";
    public static final String UI_MODE = "ui";
    public static final char SEPARATOR = '|';
    public static final String ENCODING = "UTF-8";

    @Internal
    static final String PENDING_CERTS_KEY = "PendingCerts";
    // Field positions in a decoded entry: 0 issuer, 1 serial, 2 cert, 3 type, 4 password, 5 alias,
    // 6 key, 7 ca, 8 notification mode, 9 usage.
    private static final int ISSUER_INDEX = 0;
    private static final int SERIAL_INDEX = 1;
    private static final int CERT_INDEX = 2;
    private static final int TYPE_INDEX = 3;
    private static final int PASSWORD_INDEX = 4;
    private static final int ALIAS_INDEX = 5;
    private static final int KEY_INDEX = 6;
    private static final int CA_INDEX = 7;
    private static final int NOTIFICATION_MODE_INDEX = 8;
    private static final int USAGE_INDEX = 9;

    // Entries live under the PendingCerts section as Count plus Cert slots numbered 1..Count. Slot
    // numbers are 1-based and kept contiguous by shiftEntriesDown.
    @Internal
    static final SettingKey COUNT_KEY = SettingKey.create(PENDING_CERTS_KEY, "Count");
    @Internal
    static final SettingKey CERT_KEY = SettingKey.create(PENDING_CERTS_KEY, "Cert");

    // The separator must be escaped because '|' means alternation in a regex. Unescaped, the
    // pattern matches the empty string and the split would cut between every character.
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\" + SEPARATOR);

    private final SecureStorage storage;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param storage Target data-store for pending certificates and the corresponding meta-data.
     * @param logger  logger
     */
    @Inject
    public PendingCertificateStore(
            final SecureStorage storage,
            final Logger logger) {
        Assert.notNull(storage, "storage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.storage = storage;
        this.logger = logger;
    }

    /**
     * Compare first encoded entry with certificate data.
     *
     * @param entry   - encoded entry
     * @param issuer  - issuer
     * @param serial  - serial number
     * @param mapper meta attribute
     * @return true if entry matches arguments
     */
    private static boolean matchesEntry(final String[] entry, final String issuer, final String serial,
                                        final CertificateUsageMapper mapper) {
        final String currentIssuer = entry[ISSUER_INDEX];
        // A null or empty issuer matches on serial alone; otherwise both issuer and serial must be
        // equal. Usage is checked first, and a mismatch rejects the entry.
        final boolean isIssuerSet = !CertificateUtils.isNullOrEmpty(issuer);
        if (!matchesUsage(entry, mapper)) {
            return false;
        }

        return isIssuerSet ? issuer.equals(currentIssuer) && serial.equals(entry[SERIAL_INDEX]) : serial.equals(entry[SERIAL_INDEX]);
    }

    private static boolean matchesUsage(final String[] entry,
                                        final CertificateUsageMapper mapper) {
        return mapper.matches(parseUsage(entry));
    }

    private static byte[] decodeBytes(final String[] entry, final int index) {
        // A field missing from a short entry is passed to decode as null. Any absent result
        // becomes an empty array, so this never returns null.
        final String value = entry.length > index ? entry[index] : null;
        return Base64Utils.decode(value).or(new byte[0]);
    }

    /**
     * Register pending certificate and it's meta information by associating with issuer name and serial number.
     * In case of duplicate entries, older entry is removed and new entry is added.
     *
     * @param issuer          issuer of the certificate
     * @param serial          serial number of the certificate
     * @param cert            actual certificate in byte array format
     * @param certType        type of the certificate (PKCS12/CERT)
     * @param password        password of the certificate (PKCS12)
     * @param alias           alias to be used when installing this certificate
     * @param key             optional key bytes
     * @param ca              ca bytes
     * @param notificationMode notification mode, 'silent' marks the certificate as non-interactive
     */
    public void addPendingCertificate(final String issuer,
                                      final String serial,
                                      final byte[] cert,
                                      final CertificateType certType,
                                      final String password,
                                      final String alias,
                                      @Nullable final byte[] key,
                                      @Nullable final byte[] ca,
                                      final String notificationMode) {
        addPendingCertificate(issuer, serial, cert, certType, password, alias, key, ca, notificationMode,
                CertificateUsage.USAGE_VPN_AND_APPS);
    }

    /**
     * Register pending certificate and it's meta information by associating with issuer name and serial number.
     * In case of duplicate entries, older entry is removed and new entry is added.
     *
     * @param issuer          issuer of the certificate
     * @param serial          serial number of the certificate
     * @param cert            actual certificate in byte array format
     * @param certType        type of the certificate (PKCS12/CERT)
     * @param password        password of the certificate (PKCS12)
     * @param alias           alias to be used when installing this certificate
     * @param key             optional key bytes
     * @param ca              ca bytes
     * @param notificationMode notification mode, 'silent' marks the certificate as non-interactive
     * @param usage           usage
     */
    public synchronized void addPendingCertificate(final String issuer,
                                      final String serial,
                                      final byte[] cert,
                                      final CertificateType certType,
                                      final String password,
                                      final String alias,
                                      @Nullable final byte[] key,
                                      @Nullable final byte[] ca,
                                      final String notificationMode,
                                      final CertificateUsage usage) {
        // Only an existing entry with VPN-and-apps usage is looked up and removed, whatever usage
        // the new entry has. Entries for the same issuer and serial with other usages stay.
        if (findPendingCertificate(issuer, serial).isPresent()) {
            removeVpnAndAppsCertificate(issuer, serial);
        }

        // New entries go to slot Count + 1, and a missing Count reads as 0. For example, with
        // Count 3 the entry goes to Cert slot 4 and Count becomes 4.
        final int count = storage.getValue(COUNT_KEY).getInteger().or(0) + 1;
        try {
            final String entry = serializeEntry(issuer, serial, cert, certType, password, alias, key, ca,
                    notificationMode, usage);
            // The slot is written before Count, so Count never covers a slot that was not written.
            storage.setValue(CERT_KEY.withIndex(count), SettingValue.of(entry));
            storage.setValue(COUNT_KEY, SettingValue.fromInt(count));
        } catch (final UnsupportedEncodingException e) {
            logger.error("UTF-8 is not supported. That's strange", e);
            throw new IllegalStateException(e);
        }
    }

    @Internal
    protected static String serializeEntry(final String issuer,
                                           final String serial,
                                           final byte[] cert,
                                           final CertificateType certType,
                                           final String password,
                                           final String alias,
                                           final byte[] key,
                                           final byte[] ca,
                                           final String notificationMode,
                                           final CertificateUsage usage) throws UnsupportedEncodingException {
        // Fields are positional and joined by SEPARATOR, so text values must not contain '|' or
        // later fields shift. Null key or ca become empty fields.
        final String encodedCert = Base64Utils.encode(cert);
        final StringBuilder entry = new StringBuilder();

        // Compose
        entry.append(issuer).append(SEPARATOR).append(serial).append(SEPARATOR).append(encodedCert).append(SEPARATOR).append(certType.asString()).append(SEPARATOR)
                .append(password).append(SEPARATOR).append(alias).append(SEPARATOR)
                .append(Optional.fromNullable(key).isPresent() ? Base64Utils.encode(key) : "")
                .append(SEPARATOR)
                .append(Optional.fromNullable(ca).isPresent() ? Base64Utils.encode(ca) : "")
                .append(SEPARATOR).append(notificationMode)
                .append(SEPARATOR).append(usage.getValue());

        // The joined line is UTF-8 encoded and then Base64-encoded as a whole. Readers must
        // reverse both steps before splitting.
        return Base64Utils.encode(entry.toString().getBytes(ENCODING));
    }

    /**
     * Gets pending certificate and associated meta information.
     *
     * @param issuer issuer
     * @param serial number
     * @return A certificate and matching meta information. Absent if not found.
     */
    public Optional<PendingCertificate> findPendingCertificate(final String issuer, final String serial) {
        return findPendingCertificate(issuer, serial, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    // Unlike removeFirstMatch, issuer, serial and usage must all match exactly; an empty issuer is
    // not a wildcard. Returns the first match in slot order.
    public Optional<PendingCertificate> findPendingCertificate(final String issuer, final String serial, final CertificateUsage usage) {
        for (final PendingCertificate cert : getPendingCertificates()) {
            if (cert.matches(issuer, serial, usage)) {
                return Optional.of(cert);
            }
        }
        return Optional.absent();
    }

    /**
     * Removes the pending certificate and the associated meta information.
     *
     * @param issuer issuer of the certificate
     * @param serial serial of the certificate
     */
    public void removeCertificate(final String issuer,
                                  final String serial) {
        // Any usage matches, so the first entry for this issuer and serial is removed whatever its
        // usage.
        removeFirstMatch(issuer, serial, CertificateUsageMapper.anyUsage());
    }

    public synchronized void removeVpnAndAppsCertificate(final String issuer, final String serial) {
        removeFirstMatch(issuer, serial, CertificateUsageMapper.forUsage(CertificateUsage.USAGE_VPN_AND_APPS));
    }

    /**
     * Removes the first entry matching the specified issuer, serial and usage.
     *
     * @param issuer issuer of the certificate
     * @param serial serial of the certificate
     * @param mapper usage to match
     */
    public synchronized void removeFirstMatch(final String issuer,
                                              final String serial,
                                              final CertificateUsageMapper mapper) {
        // Empty slots are skipped but still counted, so Count is the slot range, not the number of
        // readable entries.
        final int count = storage.getValue(COUNT_KEY).getInteger().or(0);
        String encodedEntry;

        for (int entryNo = 1; entryNo <= count; entryNo++) {
            // Get it's value
            encodedEntry = storage.getValue(CERT_KEY.withIndex(entryNo)).getString().orNull();
            if (encodedEntry == null) {
                continue;
            }
            try {
                final String entry = new String(Base64Utils.decode(encodedEntry).or(new byte[0]), ENCODING);
                final String[] fields = SEPARATOR_PATTERN.split(entry);
                if (matchesEntry(fields, issuer, serial, mapper)) {
                    // Found it!
                    storage.removeValue(CERT_KEY.withIndex(entryNo));
                    storage.setValue(COUNT_KEY, SettingValue.fromInt(count - 1));

                    // Now, let's take care of the list itself
                    shiftEntriesDown(entryNo, count);
                    logger.debug("Pending CERT issuer:%s | serial:%s removed!", issuer, serial);
                    // Only the first match is removed; later duplicates remain.
                    return;
                }
            } catch (final UnsupportedEncodingException e) {
                // A decoding failure skips only this slot, and the scan goes on.
                logger.error("[PendingCertificateStore][removePendingCertificate] We don't support UTF8???", e);
            }
        }
    }

    private void shiftEntriesDown(final int entryNo,
                                  final int count) {
        SettingValue value;
        // Move each following entry down by one position
        for (int index = entryNo + 1; index <= count; index++) {
            // Each later slot moves down by one, which leaves slot count empty to match the
            // reduced Count.
            value = storage.getValue(CERT_KEY.withIndex(index));
            storage.removeValue(CERT_KEY.withIndex(index));
            storage.setValue(CERT_KEY.withIndex(index - 1), value);
        }
    }

    /**
     * Clears the content from the store.
     */
    public synchronized void clear() {
        // Deletes Count and every slot at once, so the store reads as empty afterwards.
        storage.deleteSection(PENDING_CERTS_KEY);
    }

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    public synchronized List<PendingCertificate> getPendingCertificates() {
        // Slots without a value are skipped, so the list can be shorter than Count.
        final int certCount = storage.getValue(COUNT_KEY).getInteger().or(0);
        final List<PendingCertificate> certs = new ArrayList<>();
        PendingCertificate cert;
        String encodedEntry;
        for (int entryNo = 1; entryNo <= certCount; entryNo++) {
            encodedEntry = storage.getValue(CERT_KEY.withIndex(entryNo)).getString().orNull();
            cert = parseEntry(encodedEntry);
            if (cert != null) {
                certs.add(cert);
            }
        }
        return certs;
    }

    private PendingCertificate parseEntry(final String encodedEntry) {
        PendingCertificate cert;
        if (encodedEntry == null) {
            cert = null;
        } else {
            try {
                final String entry = new String(Base64Utils.decode(encodedEntry).or(new byte[0]), ENCODING);
                final String[] fields = SEPARATOR_PATTERN.split(entry);
                final int length = fields.length;
                // Split drops trailing empty strings, so missing optional fields fall back to
                // defaults. Key and ca become empty arrays, alias null, password empty,
                // notification silent and usage VPN and apps.
                final byte[] key = decodeBytes(fields, KEY_INDEX);
                final byte[] ca = decodeBytes(fields, CA_INDEX);
                final byte[] certBytes = decodeBytes(fields, CERT_INDEX);
                final String alias = length > ALIAS_INDEX ? fields[ALIAS_INDEX] : null;
                final String password = length > PASSWORD_INDEX ? fields[PASSWORD_INDEX] : "";
                final String notification = length > NOTIFICATION_MODE_INDEX ? fields[NOTIFICATION_MODE_INDEX] : SILENT_MODE;
                final CertificateUsage usage = parseUsage(fields);
                // Issuer, serial and type are required. An entry with fewer than four fields
                // throws here.
                cert = new PendingCertificate(
                        fields[ISSUER_INDEX],
                        fields[SERIAL_INDEX],
                        certBytes,
                        CertificateType.fromString(fields[TYPE_INDEX]),
                        password,
                        key,
                        ca,
                        alias,
                        notification,
                        usage);
            } catch (final UnsupportedEncodingException e) {
                logger.error("UTF-8 is not supported. That's strange", e);
                throw new IllegalStateException(e);
            }
        }
        return cert;
    }

    private static CertificateUsage parseUsage(final String[] fields) {
        return fields.length > USAGE_INDEX ? parseUsageValue(fields[USAGE_INDEX]) : CertificateUsage.USAGE_VPN_AND_APPS;
    }

    // A missing, non-numeric or unknown usage value falls back to VPN and apps.
    private static CertificateUsage parseUsageValue(final String input) {
        final Optional<Integer> integer = IntegerUtils.tryParse(input);
        if (integer.isPresent()) {
            final Optional<CertificateUsage> usage = CertificateUsage.fromInteger(integer.get());
            if (usage.isPresent()) {
                return usage.get();
            }
        }
        return CertificateUsage.USAGE_VPN_AND_APPS;
    }

    /**
     * Pending certificate data holder.
     */
    public static final class PendingCertificate {
        private final String issuer;
        private final String serialNumber;
        private final byte[] certificateBytes;
        private final CertificateType certificateType;
        private final String password;
        private final byte[] keyBytes;
        private final byte[] caBytes;
        private final String alias;
        private final String notificationMode;
        private final CertificateUsage usage;

        @Internal
        PendingCertificate(final String issuer,
                           final String serialNumber,
                           final byte[] certificateBytes,
                           final CertificateType certificateType,
                           final String password,
                           final byte[] keyBytes,
                           final byte[] caBytes,
                           final String alias,
                           final String notificationMode,
                           final CertificateUsage usage) {
            Assert.notNull(issuer, "issuerDn should not be null");
            Assert.notNull(serialNumber, "serialNumber should not be null");
            Assert.notNull(certificateBytes, "certificate should not be null");
            Assert.notNull(certificateType, "certificateType should not be null");

            this.issuer = issuer;
            this.serialNumber = serialNumber;
            this.certificateBytes = ArrayUtils.copyOf(certificateBytes);
            this.certificateType = certificateType;
            this.password = password;
            this.keyBytes = ArrayUtils.copyOf(keyBytes);
            this.caBytes = ArrayUtils.copyOf(caBytes);
            this.alias = alias;
            this.notificationMode = notificationMode;
            this.usage = usage;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public byte[] getCertificateBytes() {
            return ArrayUtils.copyOf(certificateBytes);
        }

        public CertificateType getCertificateType() {
            return certificateType;
        }

        public String getPassword() {
            return password;
        }

        /**
         * All three must match exactly, and usage is compared by reference. A null issuer or
         * serial argument throws.
         */
        public boolean matches(final String issuer, final String serialNumber, final CertificateUsage usage) {
            return issuer.equals(this.issuer) && serialNumber.equals(this.serialNumber) && usage == this.usage;
        }

        @Override
        @SuppressWarnings({ "PMD.CyclomaticComplexity", "OverlyComplexMethod" })
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PendingCertificate that = (PendingCertificate) o;

            if (!Arrays.equals(certificateBytes, that.certificateBytes)) {
                return false;
            }
            if (certificateType != null ? !certificateType.equals(that.certificateType) : that.certificateType != null) {
                return false;
            }
            if (issuer != null ? !issuer.equals(that.issuer) : that.issuer != null) {
                return false;
            }
            if (password != null ? !password.equals(that.password) : that.password != null) {
                return false;
            }
            if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null) {
                return false;
            }
            return !(usage != null ? !usage.equals(that.usage) : that.usage != null);

        }

        @Override
        public int hashCode() {
            int result = issuer != null ? issuer.hashCode() : 0;
            result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
            result = 31 * result + (certificateBytes != null ? Arrays.hashCode(certificateBytes) : 0);
            result = 31 * result + (certificateType != null ? certificateType.hashCode() : 0);
            result = 31 * result + (password != null ? password.hashCode() : 0);
            result = 31 * result + (usage != null ? usage.hashCode() : 0);
            return result;
        }

        public byte[] getCaBytes() {
            return ArrayUtils.copyOf(caBytes);
        }

        public byte[] getKeyBytes() {
            return ArrayUtils.copyOf(keyBytes);
        }

        public String getAlias() {
            return alias;
        }

        public boolean hasCaBytes() {
            // Parsed entries hold an empty array rather than null when no ca was stored, hence the
            // length test.
            return caBytes != null && caBytes.length > 0;
        }

        public String getNotificationMode() {
            return notificationMode;
        }

        public boolean isInteractive() {
            // The comparison is case-insensitive; any other value, including null, counts as
            // interactive.
            return !PendingCertificateStore.SILENT_MODE.equalsIgnoreCase(notificationMode);
        }

        public CertificateUsage getUsage() {
            return usage;
        }
    }

}
