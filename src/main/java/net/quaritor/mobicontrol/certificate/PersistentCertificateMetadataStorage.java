/*
 * Keeps an inventory table of certificate metadata in the helper's database, with each
 * certificate's raw content and password in separate columns of the same row. Metadata rows are
 * written by storeCertificate, and content and password by updateKeyAndPassword, which only
 * changes a row that already exists. Lookups by serial first query on the serial alone and then
 * use the issuer to pick a row when several match. The content and password columns are left out
 * of every metadata projection and can only be read through getContent and getPassword.
 * getManagedCertificates filters the full list, ordered by alias, down to rows whose origin is
 * MANAGED.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.database.helper.DatabaseHelper;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Singleton
@SuppressWarnings({ "AccessingNonPublicFieldOfAnotherObject", "PMD.AccessorClassGeneration" })
public class PersistentCertificateMetadataStorage implements CertificateDataSource, CertificateRepository {

    // Exact match on both columns with no issuer normalization. The placeholders take the issuer
    // first and then the serial, which is the order toWhereArgs builds.
    @Internal
    static final String WHERE_ISSUER_SERIAL = CertificateInventoryColumns.ISSUER_COLUMN + " = ? AND "
            + CertificateInventoryColumns.SERIAL_COLUMN + " = ?";

    // Lets findBySerial tell a single hit, which is returned without checking the issuer, from
    // several hits, which are filtered by issuer.
    private static final int ONE = 1;

    // The metadata projection. It holds no content or password column, so a cursor built with it
    // can be passed to fromCursor but never carries the secret columns.
    private static final String[] COLUMNS = {
            CertificateInventoryColumns.ALIAS_COLUMN,
            CertificateInventoryColumns.SUBJECT_COLUMN,
            CertificateInventoryColumns.ISSUER_COLUMN,
            CertificateInventoryColumns.NOT_AFTER_COLUMN,
            CertificateInventoryColumns.NOT_BEFORE_COLUMN,
            CertificateInventoryColumns.SERIAL_COLUMN,
            CertificateInventoryColumns.ORIGIN_COLUMN
    };

    private static final String[] PASS_COLUMNS = {
            CertificateInventoryColumns.PASS_COLUMN
    };

    private static final String[] CONTENT_COLUMNS = {
            CertificateInventoryColumns.CONTENT_COLUMN
    };

    private final DatabaseHelper databaseHelper;

    private final Logger logger;

    /**
     * Construct a new storage for persistent certificate metadata.
     *
     * @param databaseHelper the database helper used for storage.
     * @param logger         logger
     */
    @Inject
    public PersistentCertificateMetadataStorage(final DatabaseHelper databaseHelper, final Logger logger) {
        // Only the helper is checked. A null logger is accepted here and fails later, in
        // getCertificates.
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");

        this.databaseHelper = databaseHelper;
        this.logger = logger;
    }

    @Internal
    static ContentValues toContentValues(final CertificateMetadata certificateMetadata) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(CertificateInventoryColumns.ALIAS_COLUMN, certificateMetadata.getAlias());
        contentValues.put(CertificateInventoryColumns.SUBJECT_COLUMN, certificateMetadata.getSubject());
        contentValues.put(CertificateInventoryColumns.ISSUER_COLUMN, certificateMetadata.getIssuer());
        contentValues.put(CertificateInventoryColumns.SERIAL_COLUMN, certificateMetadata.getSerialNumber());
        contentValues.put(CertificateInventoryColumns.NOT_BEFORE_COLUMN, certificateMetadata.getNotBefore().getTime());
        contentValues.put(CertificateInventoryColumns.NOT_AFTER_COLUMN, certificateMetadata.getNotAfter().getTime());
        contentValues.put(CertificateInventoryColumns.ORIGIN_COLUMN, certificateMetadata.getOrigin().intValue());
        return contentValues;
    }

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    public static String[] getColumns() {
        // Returns a copy so callers cannot change the shared projection array.
        return Arrays.copyOf(COLUMNS, COLUMNS.length);
    }

    /**
     * Creates meta data from the current row of the cursor.
     *
     * @param cursor cursor
     * @return CertificateMetadata
     */
    @NotNull
    public static CertificateMetadata fromCursor(final Cursor cursor) {
        // The cursor must be positioned on a row that has every column in COLUMNS. The constructor
        // takes the serial before the subject, unlike the column order, and rebuilds both dates
        // from the stored milliseconds.
        return new CertificateMetadata(
                cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.ALIAS_COLUMN)),
                cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.SERIAL_COLUMN)),
                cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.SUBJECT_COLUMN)),
                cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.ISSUER_COLUMN)),
                new Date(cursor.getLong(cursor.getColumnIndex(CertificateInventoryColumns.NOT_BEFORE_COLUMN))),
                new Date(cursor.getLong(cursor.getColumnIndex(CertificateInventoryColumns.NOT_AFTER_COLUMN))),
                CertificateOrigin.fromInt(cursor.getInt(cursor.getColumnIndex(CertificateInventoryColumns.ORIGIN_COLUMN))));
    }

    private static String[] toWhereArgs(final CertificateMetadata certificateMetadata) {
        // The order must match the placeholders in WHERE_ISSUER_SERIAL: issuer, then serial.
        return new String[]{ certificateMetadata.getIssuer(), certificateMetadata.getSerialNumber() };
    }

    @Override
    public void storeCertificate(final CertificateMetadata certificateMetadata) {
        final ContentValues values = toContentValues(certificateMetadata);

        // replace() writes a full row from values, which hold no content or password. Those of an
        // existing row are copied in so they survive. The lookup uses the normalized issuer.
        final CertificateMetadata existing = findBySerial(CertificateUtils.normalizeIssuer(certificateMetadata.getIssuer()), certificateMetadata.getSerialNumber());
        // The content and password are read with the issuer and serial of the row that was found,
        // so they follow the stored issuer string and not the incoming one.
        if (existing != null) {
            final byte[] content = getContent(existing);
            if (content != null) {
                values.put(CertificateInventoryColumns.CONTENT_COLUMN, content);
            }
            final String password = getPassword(existing);
            if (password != null) {
                values.put(CertificateInventoryColumns.PASS_COLUMN, password);
            }
        }

        databaseHelper.getDatabase().replace(CertificateInventoryColumns.TABLE_NAME, null, values);
    }

    @Override
    public void deleteCertificate(final CertificateMetadata certificateMetadata) {
        // Matches the issuer string exactly. An issuer stored in a different form from the one
        // given leaves the row in place.
        databaseHelper.getDatabase().delete(CertificateInventoryColumns.TABLE_NAME, WHERE_ISSUER_SERIAL, toWhereArgs(certificateMetadata));
    }

    @Nullable
    @Override
    public CertificateMetadata findByAlias(final String alias) {
        final String where = CertificateInventoryColumns.ALIAS_COLUMN + " = ?";
        // String.valueOf turns a null alias into the text "null", so it matches only a row whose
        // alias is literally that text.
        final String[] whereArgs = { String.valueOf(alias) };

        final Cursor cursor = databaseHelper.getDatabase().query(CertificateInventoryColumns.TABLE_NAME, COLUMNS, where, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    return null;
                }
                // When several rows share the alias, only the first row the query returns is used.
                return cursor.moveToNext() ? fromCursor(cursor) : null;
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    @Nullable
    @Override
    public CertificateMetadata findBySerial(final String issuer, final String serial) {
        // Only the serial is used in the query. The issuer matters only when more than one row has
        // the same serial.
        final String where = CertificateInventoryColumns.SERIAL_COLUMN + " = ?";
        final String[] whereArgs = { String.valueOf(serial) };
        final Cursor cursor = databaseHelper.getDatabase().query(CertificateInventoryColumns.TABLE_NAME,
                COLUMNS, where, whereArgs, null, null, null);
        // A null cursor is treated as zero rows, which is why the close below only runs when total
        // is not zero.
        final int total = cursor == null ? 0 : cursor.getCount();

        if (total != 0) {
            Optional<CertificateMetadata> metadataOptional = Optional.absent();
            try {
                // Example: with a single row for serial "01" whose issuer is "CN=B",
                // findBySerial("CN=A", "01") still returns that row, because the issuer is never
                // compared here.
                if (total == ONE) {
                    // We found one, just return it
                    metadataOptional = cursor.moveToNext() ? Optional.of(fromCursor(cursor)) : Optional.<CertificateMetadata>absent();
                } else {
                    // We got a list, see if the issuer matches
                    metadataOptional = Optional.fromNullable(findMatchingIssuer(cursor, issuer));
                }
            } finally {
                cursor.close();
            }
            return metadataOptional.orNull();
        }

        return null;
    }

    private static CertificateMetadata findMatchingIssuer(final Cursor cursor, final String issuer) {
        final boolean isIssuerEmpty = CertificateUtils.isNullOrEmpty(issuer);

        while (cursor.moveToNext()) {
            final String candidate = cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.ISSUER_COLUMN));
            // Because && binds tighter than ||, this reads as (non-empty issuer and equal to the
            // normalized candidate) or (equal to the raw candidate). The raw comparison is always
            // tried, even for an empty issuer. The first matching row in cursor order wins, and
            // the method returns null if none match.
            if (!isIssuerEmpty && CertificateUtils.issuersEqual(issuer, CertificateUtils.normalizeIssuer(candidate))
                    || CertificateUtils.issuersEqual(issuer, candidate)) {
                return fromCursor(cursor);
            }
        }

        return null;
    }

    @NotNull
    @Override
    public Optional<String> getAlias(final String issuer, final String serial) {
        // Absent when findBySerial finds nothing, including when several rows share the serial and
        // none of their issuers match.
        final CertificateMetadata metadata = findBySerial(issuer, serial);

        return metadata == null ? Optional.<String>absent() : Optional.of(metadata.getAlias());
    }

    @Nullable
    @Override
    public Cursor queryCertificates(final String[] columns, final String selection, final String[] selectionArgs, final String sortOrder) {
        // The caller's selection and arguments are passed through unchanged, and the caller must
        // close the returned cursor.
        return databaseHelper.getDatabase().query(CertificateInventoryColumns.TABLE_NAME, columns, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void deleteAll() {
        // A null where clause deletes every row in the table.
        databaseHelper.getDatabase().delete(CertificateInventoryColumns.TABLE_NAME, null, null);
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        logger.debug("[PersistentCertificateMetadataStorage][getCertificates] begin");
        final List<CertificateMetadata> result = new ArrayList<>();
        // Rows come back sorted by alias, so the list and the managed subset keep that order.
        Cursor cursor = databaseHelper.getDatabase().query(
                CertificateInventoryColumns.TABLE_NAME, COLUMNS, null, null, null, null, CertificateInventoryColumns.ALIAS_COLUMN);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        logger.debug("[PersistentCertificateMetadataStorage][getCertificates] end. result = %s", result);
        return result;
    }

    @Override
    public List<CertificateMetadata> getManagedCertificates() {
        final List<CertificateMetadata> managed = new ArrayList<>();
        for (final CertificateMetadata metadata : getCertificates()) {
            // Rows of any other origin are dropped. The list is never null, though it may be
            // empty.
            if (metadata.getOrigin() == CertificateOrigin.MANAGED) {
                managed.add(metadata);
            }
        }
        return managed;
    }

    @Override
    public void updateKeyAndPassword(final CertificateMetadata metadata, final byte[] content, final String password) {
        // update() never inserts a row. When no row matches the exact issuer and serial, the
        // content and password are not stored anywhere, so this call must come after the row is
        // written.
        final ContentValues contentValues = new ContentValues();
        contentValues.put(CertificateInventoryColumns.CONTENT_COLUMN, content);
        contentValues.put(CertificateInventoryColumns.PASS_COLUMN, password);
        databaseHelper.getDatabase().update(CertificateInventoryColumns.TABLE_NAME, contentValues, WHERE_ISSUER_SERIAL, toWhereArgs(metadata));
    }

    @Override
    @Nullable
    public byte[] getContent(final CertificateMetadata metadata) {

        final Cursor cursor = databaseHelper.getDatabase().query(CertificateInventoryColumns.TABLE_NAME,
                CONTENT_COLUMNS, WHERE_ISSUER_SERIAL, toWhereArgs(metadata), null, null, null, null);

        if (cursor != null) {
            try {
                // Only the first matching row is read. The method returns null when no row matches
                // and also when that row's content is empty in the database.
                if (cursor.moveToFirst()) {
                    return cursor.getBlob(cursor.getColumnIndex(CertificateInventoryColumns.CONTENT_COLUMN));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    @Nullable
    public String getPassword(final CertificateMetadata metadata) {
        final Cursor cursor = databaseHelper.getDatabase().query(CertificateInventoryColumns.TABLE_NAME,
                PASS_COLUMNS, WHERE_ISSUER_SERIAL, toWhereArgs(metadata), null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Same lookup as getContent but for the password, so it returns null both when
                    // there is no row and when no password was ever stored.
                    return cursor.getString(cursor.getColumnIndex(CertificateInventoryColumns.PASS_COLUMN));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Internal
    static final class CertificateInventoryColumns {

        @Internal
        static final String TABLE_NAME = "certificate_inventory";

        @Internal
        static final String ALIAS_COLUMN = "alias";

        @Internal
        static final String SUBJECT_COLUMN = "subject";

        @Internal
        static final String ISSUER_COLUMN = "issuer";

        @Internal
        static final String SERIAL_COLUMN = "serial";

        @Internal
        static final String NOT_BEFORE_COLUMN = "not_before";

        @Internal
        static final String NOT_AFTER_COLUMN = "not_after";

        @Internal
        static final String ORIGIN_COLUMN = "origin";

        @Internal
        static final String CONTENT_COLUMN = "content";

        @Internal
        static final String PASS_COLUMN = "pass";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private CertificateInventoryColumns() {
        }
    }
}
